// Stand-in for the platform's logic block output: the record the block hands back.
package net.sysaza.logicblocks.lbcaller;

import org.bson.Document;

public interface LogicBlockOutput {

    Document getOutputRecordData();
}
