/*
 * Static helpers that each wrap one platform call. They build java.nio.file exceptions from path
 * strings, read or provide autofill data for a TextInputLayout, and set a window's display cutout
 * mode. The no-argument overloads have empty bodies.
 */
package com.lanrozo.sdk;

public final class PanguSdk$$ExternalSyntheticApiModelOutline0 {
    public static /* synthetic */ void m() {
    }

    /**
     * The arguments go to FileSystemException as file, other file and reason, in that order.
     */
    public static /* synthetic */ java.nio.file.FileSystemException m(String str, String str2, String str3) {
        return new java.nio.file.FileSystemException(str, str2, str3);
    }

    public static /* synthetic */ java.nio.file.FileSystemException m(String str) {
        return new java.nio.file.FileSystemException(str);
    }

    public static /* synthetic */ java.nio.file.FileSystemLoopException m_2(String str) {
        return new java.nio.file.FileSystemLoopException(str);
    }

    /**
     * The arguments go to NoSuchFileException as file, other file and reason, in that order.
     */
    public static /* synthetic */ java.nio.file.NoSuchFileException m_3(String str, String str2, String str3) {
        return new java.nio.file.NoSuchFileException(str, str2, str3);
    }

    public static /* synthetic */ android.view.autofill.AutofillId m(com.google.android.material.textfield.TextInputLayout textInputLayout) {
        return textInputLayout.getAutofillId();
    }

    /**
     * Writes the mode straight into the params field. It takes effect only once these params are
     * applied to a window.
     */
    public static /* synthetic */ void m(android.view.WindowManager.LayoutParams params, int i) {
        params.layoutInDisplayCutoutMode = i;
    }

    public static /* synthetic */ void m(com.google.android.material.textfield.TextInputLayout textInputLayout, android.view.ViewStructure viewStructure, int i) {
        textInputLayout.onProvideAutofillStructure(viewStructure, i);
    }

    public static /* synthetic */ void m$1() {
    }

    public static /* synthetic */ void m$1(com.google.android.material.textfield.TextInputLayout textInputLayout, android.view.ViewStructure viewStructure, int i) {
        textInputLayout.onProvideAutofillVirtualStructure(viewStructure, i);
    }

    public static /* synthetic */ void m$2() {
    }
}
