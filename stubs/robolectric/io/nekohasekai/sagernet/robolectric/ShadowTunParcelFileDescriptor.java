/*
 * Stand-in for descriptor duplication under Robolectric: a shadow of android.os.ParcelFileDescriptor.
 * Robolectric's own dup(FileDescriptor) returns an object with no file behind it, and its getFd()
 * and close() need reflective access that Java 17 refuses, so a TUN descriptor could not be handed
 * to the core (FobosLibboxPlatformInterfaceImpl.openTun) nor closed. Here getFd() reads the
 * descriptor number, dup(fd) opens the same file again through /proc/self/fd, as dup(2) would give
 * another descriptor for it, and close() closes the descriptor and the file behind it. Registered for the tests in src/test/resources/robolectric.properties.
 */
package io.nekohasekai.sagernet.robolectric;

import android.os.ParcelFileDescriptor;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowParcelFileDescriptor;
import sun.misc.Unsafe;

@Implements(ParcelFileDescriptor.class)
public class ShadowTunParcelFileDescriptor extends ShadowParcelFileDescriptor {

    @Implementation
    protected static ParcelFileDescriptor dup(FileDescriptor fd) throws IOException {
        return ParcelFileDescriptor.open(new File("/proc/self/fd/" + number(fd)), ParcelFileDescriptor.MODE_READ_WRITE);
    }

    @Override
    @Implementation
    protected int getFd() {
        return number(getFileDescriptor());
    }

    @Override
    @Implementation
    protected void close() throws IOException {
        new FileInputStream(getFileDescriptor()).close();
    }

    /** The descriptor number inside a FileDescriptor, read without opening java.io to reflection. */
    static int number(FileDescriptor fd) {
        try {
            Field theUnsafe = Unsafe.class.getDeclaredField("theUnsafe");
            theUnsafe.setAccessible(true);
            Unsafe unsafe = (Unsafe) theUnsafe.get(null);
            return unsafe.getInt(fd, unsafe.objectFieldOffset(FileDescriptor.class.getDeclaredField("fd")));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
