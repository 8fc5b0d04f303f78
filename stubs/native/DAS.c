/* Stand-in for the engine's native DAS logging library (libDAS.so). The engine is not rebuilt
 * here; OverDriveActivity only loads this library, and it holds nothing. */
