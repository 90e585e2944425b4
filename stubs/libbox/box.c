/*
 * Stand-in for the native core library "box" (libbox.so). The real core is an engine that is not
 * rebuilt here; the Java classes in stubs/libbox/src stand in for its API. This library only exists
 * so that System.loadLibrary("box") succeeds; it exports no functions.
 */
typedef int box_stand_in;
