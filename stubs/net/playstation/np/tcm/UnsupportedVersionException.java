// Stand-in for the NP ticket library's UnsupportedVersionException: a ticket of a version this
// reader does not know.
package net.playstation.np.tcm;

public class UnsupportedVersionException extends Exception {
    public UnsupportedVersionException(String message) {
        super(message);
    }
}
