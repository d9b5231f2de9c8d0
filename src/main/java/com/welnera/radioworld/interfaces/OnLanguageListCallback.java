/*
 * Reports the start, result and cancellation of fetching the available languages.
 */
package com.welnera.radioworld.interfaces;

import com.welnera.radioworld.models.language.LanguageModel;

import java.util.List;

public interface OnLanguageListCallback {
    void onStartTask();

    void onCompleteTask(List<LanguageModel> languageList);

    void onCancelTask();
}
