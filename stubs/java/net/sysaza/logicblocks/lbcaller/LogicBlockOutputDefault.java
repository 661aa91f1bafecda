// Stand-in for the platform's plain logic block output.
package net.sysaza.logicblocks.lbcaller;

import org.bson.Document;

public final class LogicBlockOutputDefault implements LogicBlockOutput {

    private final Document outputRecordData;

    private LogicBlockOutputDefault(Document outputRecordData) {
        this.outputRecordData = outputRecordData;
    }

    @Override
    public Document getOutputRecordData() {
        return outputRecordData;
    }

    public static final class Builder {

        private Document outputRecordData;

        public Builder setOutputRecordData(Document outputRecordData) {
            this.outputRecordData = outputRecordData;
            return this;
        }

        public LogicBlockOutputDefault build() {
            return new LogicBlockOutputDefault(outputRecordData);
        }
    }
}
