/*
 * A separate FileProvider class with no behaviour of its own; all URI handling is FileProvider's.
 */
package kr.co.velvelor.additional.photo;

import androidx.core.content.FileProvider;

public class CameraFileProvider
extends FileProvider
{
    public CameraFileProvider()
    { super();}
}
