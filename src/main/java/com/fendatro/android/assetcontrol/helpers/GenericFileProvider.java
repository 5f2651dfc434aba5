/*
 * Adds nothing to FileProvider; it only gives the app a provider class under its own name.
 */
package com.fendatro.android.assetcontrol.helpers;

import androidx.core.content.FileProvider;

public class GenericFileProvider extends FileProvider {
}
