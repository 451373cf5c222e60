// Stand-in for the NP ticket library's Ticket: whom the ticket is for (online id and date of
// birth).
package net.playstation.np.ticket;

public class Ticket {
    private final Subject mSubject;

    public Ticket(Subject subject) {
        mSubject = subject;
    }

    public Subject getSubject() {
        return mSubject;
    }

    public static class Subject {
        private final String mOnlineId;
        private final Dob mDob;

        public Subject(String onlineId, Dob dob) {
            mOnlineId = onlineId;
            mDob = dob;
        }

        public String getOnlineId() {
            return mOnlineId;
        }

        public Dob getDob() {
            return mDob;
        }
    }

    public static class Dob {
        private final int mYear;
        private final int mMonth;
        private final int mDay;

        public Dob(int year, int month, int day) {
            mYear = year;
            mMonth = month;
            mDay = day;
        }

        public int getYear() {
            return mYear;
        }

        public int getMonth() {
            return mMonth;
        }

        public int getDay() {
            return mDay;
        }
    }
}
