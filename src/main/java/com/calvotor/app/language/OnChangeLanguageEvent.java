/*
 * Wraps one int language code, such as a LanguageType constant, as an event.
 */
package com.calvotor.app.language;

public class OnChangeLanguageEvent {
    public int languageType;

    public OnChangeLanguageEvent(int languageType) {
        this.languageType = languageType;
    }
}
