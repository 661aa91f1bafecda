// Stand-in for the platform's data generator row of a test run: it names a generator.
package net.sysaza.datagenerator.model;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;

@NwDataEnabled
public final class DataGenerator {

    @NwDataField(key = "DataGenName", type = NwDataFieldType.TEXT)
    private String name;

    public String getName() {
        return name;
    }
}
