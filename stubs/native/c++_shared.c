/* Stand-in for the C++ runtime library that the engine ships (libc++_shared.so). The engine is
 * not rebuilt here; OverDriveActivity only loads this library, and it holds nothing. */
