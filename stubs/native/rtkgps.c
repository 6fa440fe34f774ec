/*
 * Stand-in for the GNSS engine's native library (librtkgps), which cannot be had here. It holds
 * no engine: it only lets System.loadLibrary("rtkgps") succeed; the engine's Java side is the
 * stand-in under stubs/src/main/java/gpsplus. Built by the Maven build with gcc for the host.
 */

/* JNI_OnLoad(JavaVM *, void *): tells the JVM the library needs JNI 1.6. */
int JNI_OnLoad(void *vm, void *reserved)
{
    (void) vm;
    (void) reserved;
    return 0x00010006;
}
