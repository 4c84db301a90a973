// Stand-in for the location SDK's fix type, which can't be had here; the app only declares a
// field of it.
package com.baidu.location;

public class BDLocation {
}
