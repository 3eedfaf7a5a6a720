/*
 * Holds a contact's id, name, picture and a phone list that starts empty rather than null; phones
 * compare by their number text alone.
 */
package com.ixvetro.lipp.core.model;

import java.util.ArrayList;

public class Contact
{
    public String id;

    public String name;

    public ArrayList<Phone> phones = new ArrayList<Phone>();

    public String picture;

    public static class Phone
    {
        public String number;

        public int type;

        public String label;

        @Override
        public boolean equals(Object other)
        {

            boolean sameSame = false;
            if (other instanceof Phone)
            {
                Phone phone = (Phone) other;
                sameSame = this.number.equals(phone.number);
            }

            return sameSame || super.equals(other);
        }

        /**
         * String.valueOf lets a null number hash as the text null instead of throwing.
         */
        @Override
        public int hashCode()
        {
            return String.valueOf(number).hashCode();
        }
    }
}
