/*
 * Stand-in for the reader vendor's LTK extension parameter MotoAutonomousState, which no registry
 * serves. It is an LLRP Custom parameter with vendor number 90001 and subtype 10; its data is one
 * byte, 1 for autonomous mode on, 0 for off. Vendor number and subtype are this project's own
 * choice, decoded the same way by standin.LlrpReader.
 */
package org.llrp.ltk.generated.custom.parameters;

import org.jdom.Content;
import org.jdom.Namespace;
import org.llrp.ltk.generated.parameters.Custom;
import org.llrp.ltk.types.Bit;
import org.llrp.ltk.types.BytesToEnd_HEX;
import org.llrp.ltk.types.SignedByte;
import org.llrp.ltk.types.UnsignedInteger;

public class MotoAutonomousState extends Custom {

    public static final int VENDOR = 90001;
    public static final int SUBTYPE = 10;

    public MotoAutonomousState() {
        setVendorIdentifier(new UnsignedInteger(VENDOR));
        setParameterSubtype(new UnsignedInteger(SUBTYPE));
        setAutonomousModeState(new Bit(0));
    }

    public void setAutonomousModeState(Bit state) {
        BytesToEnd_HEX bytes = new BytesToEnd_HEX();
        bytes.add(new SignedByte(state.toByte()));
        setData(bytes);
    }

    /** LTK names a custom parameter's XML element after its class; on the wire it is a Custom. */
    @Override
    public Content encodeXML(String name, Namespace ns) {
        return super.encodeXML("Custom", ns);
    }
}
