/*
 * Subclass of the support FileProvider that adds no behaviour of its own.
 */
package com.synoto.synoto;

import android.support.v4.content.FileProvider;

public class GenericFileProvider extends FileProvider {
}
