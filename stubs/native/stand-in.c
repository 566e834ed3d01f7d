/* Stand-in for the camera vendor native libraries: an empty shared library, so that System.loadLibrary succeeds. */
