/*
 * Stand-in for the reader vendor's LTK extension parameter MotoPersistenceSaveParams, which no
 * registry serves. It is an LLRP Custom parameter with vendor number 90001 and subtype 11; its
 * data is one byte of flags: SAVE_CONFIGURATION (1), SAVE_TAG_DATA (2), SAVE_TAG_EVENT_DATA (4).
 * Vendor number, subtype and flags are this project's own choice, decoded the same way by
 * standin.LlrpReader.
 */
package org.llrp.ltk.generated.custom.parameters;

import org.jdom.Content;
import org.jdom.Namespace;
import org.llrp.ltk.generated.parameters.Custom;
import org.llrp.ltk.types.Bit;
import org.llrp.ltk.types.BytesToEnd_HEX;
import org.llrp.ltk.types.SignedByte;
import org.llrp.ltk.types.UnsignedInteger;

public class MotoPersistenceSaveParams extends Custom {

    public static final int VENDOR = 90001;
    public static final int SUBTYPE = 11;
    public static final int SAVE_CONFIGURATION = 1;
    public static final int SAVE_TAG_DATA = 2;
    public static final int SAVE_TAG_EVENT_DATA = 4;

    private int flags;

    public MotoPersistenceSaveParams() {
        setVendorIdentifier(new UnsignedInteger(VENDOR));
        setParameterSubtype(new UnsignedInteger(SUBTYPE));
        setFlag(0, false);
    }

    public void setSaveConfiguration(Bit save) {
        setFlag(SAVE_CONFIGURATION, save.toBoolean());
    }

    public void setSaveTagData(Bit save) {
        setFlag(SAVE_TAG_DATA, save.toBoolean());
    }

    public void setSaveTagEventData(Bit save) {
        setFlag(SAVE_TAG_EVENT_DATA, save.toBoolean());
    }

    private void setFlag(int flag, boolean on) {
        flags = on ? (flags | flag) : (flags & ~flag);
        BytesToEnd_HEX bytes = new BytesToEnd_HEX();
        bytes.add(new SignedByte(flags));
        setData(bytes);
    }

    /** LTK names a custom parameter's XML element after its class; on the wire it is a Custom. */
    @Override
    public Content encodeXML(String name, Namespace ns) {
        return super.encodeXML("Custom", ns);
    }
}
