/*
 * Subclasses FileProvider unchanged, so it behaves exactly like the library's FileProvider.
 */
package com.dorsaria.miinfm.provider;

import androidx.core.content.FileProvider;

public class AvatarProvider extends FileProvider {

}
