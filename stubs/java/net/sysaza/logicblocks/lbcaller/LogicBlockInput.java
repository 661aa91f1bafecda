// Stand-in for the platform's logic block input: the record the block runs on.
package net.sysaza.logicblocks.lbcaller;

import org.bson.Document;

public final class LogicBlockInput {

    private final Document inputRecordData;

    public LogicBlockInput(Document inputRecordData) {
        this.inputRecordData = inputRecordData;
    }

    public Document getInputRecordData() {
        return inputRecordData;
    }
}
