/* Stand-in for a native library that FMODAPI loads (libfmod, libstlport_shared): the stand-in
 * libFMODAPI (fmodapi.c) needs nothing from it, so it is empty. */
