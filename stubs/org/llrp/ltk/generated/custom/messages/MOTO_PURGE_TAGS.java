/*
 * Stand-in for the reader vendor's LTK extension message MOTO_PURGE_TAGS, which no registry
 * serves. It is an LLRP CUSTOM_MESSAGE with vendor number 90001 and subtype 1; its data is one
 * byte, 1 to purge only the tag event state, 0 to purge all tags. The reader answers with a
 * CUSTOM_MESSAGE of the same vendor and subtype 2 (RESPONSE_SUBTYPE) whose one data byte is 0 on
 * success. Vendor number and subtypes are this project's own choice, decoded the same way by
 * standin.LlrpReader.
 */
package org.llrp.ltk.generated.custom.messages;

import org.llrp.ltk.generated.messages.CUSTOM_MESSAGE;
import org.llrp.ltk.types.Bit;
import org.llrp.ltk.types.BytesToEnd_HEX;
import org.llrp.ltk.types.SignedByte;
import org.llrp.ltk.types.UnsignedByte;
import org.llrp.ltk.types.UnsignedInteger;

public class MOTO_PURGE_TAGS extends CUSTOM_MESSAGE {

    public static final int VENDOR = 90001;
    public static final int SUBTYPE = 1;
    public static final int RESPONSE_SUBTYPE = 2;

    public MOTO_PURGE_TAGS() {
        setVendorIdentifier(new UnsignedInteger(VENDOR));
        setMessageSubtype(new UnsignedByte(SUBTYPE));
        setPurgeTagEventStateOnly(new Bit(0));
    }

    public void setPurgeTagEventStateOnly(Bit eventStateOnly) {
        BytesToEnd_HEX bytes = new BytesToEnd_HEX();
        bytes.add(new SignedByte(eventStateOnly.toByte()));
        setData(bytes);
    }

    /** LTK's transact waits for a reply of this name; the reader's answer is a CUSTOM_MESSAGE. */
    @Override
    public String getResponseType() {
        return "CUSTOM_MESSAGE";
    }
}
