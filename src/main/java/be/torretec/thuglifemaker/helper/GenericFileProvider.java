/*
 * A FileProvider subclass adding nothing, giving the app its own provider class.
 */
package be.torretec.thuglifemaker.helper;

import android.support.v4.content.FileProvider;

public class GenericFileProvider extends FileProvider {

}
