// Stand-in for the NP ticket library's BrokenTicketException: the ticket bytes can't be read.
package net.playstation.np.ticket;

public class BrokenTicketException extends Exception {
    public BrokenTicketException(String message) {
        super(message);
    }
}
