/*
 * Holds a shared timestamp format of eight date digits, an underscore, then six time digits.
 */
package com.pridatix.camera;

import java.text.SimpleDateFormat;

public class CaptureNaming {
    static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
}
