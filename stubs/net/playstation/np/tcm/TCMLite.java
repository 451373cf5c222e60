// Stand-in for the NP ticket library's TCMLite: reads a ticket without checking its signature. The
// stand-in's ticket is a version byte (1) followed by UTF-8 "online id" LF "yyyy-MM-dd".
package net.playstation.np.tcm;

import net.playstation.np.ticket.BrokenTicketException;
import net.playstation.np.ticket.Ticket;

import java.nio.charset.Charset;

public final class TCMLite {
    private static final int VERSION = 1;

    private TCMLite() {
    }

    public static Ticket getInformationWithoutVerify(byte[] data)
            throws BrokenTicketException, UnsupportedVersionException {
        if (data == null || data.length < 2) {
            throw new BrokenTicketException("Ticket too short");
        }
        if (data[0] != VERSION) {
            throw new UnsupportedVersionException("Ticket version " + data[0]);
        }
        String[] fields = new String(data, 1, data.length - 1, Charset.forName("UTF-8"))
                .split("\n", -1);
        if (fields.length != 2 || fields[0].isEmpty()) {
            throw new BrokenTicketException("Ticket fields missing");
        }
        String[] date = fields[1].split("-", -1);
        try {
            return new Ticket(new Ticket.Subject(fields[0], new Ticket.Dob(
                    Integer.parseInt(date[0]), Integer.parseInt(date[1]),
                    Integer.parseInt(date[2]))));
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            throw new BrokenTicketException("Bad date of birth " + fields[1]);
        }
    }
}
