/*
 * Parameters for the data gen job, holding only the name of the test run to process, stored under
 * the "PSRTRName" data key.
 */
package net.sysaza.psr;

import net.sysaza.batch.SerialBatchJobParameters;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * PSR data gens batch job parameters.
 */
@NwDataEnabled
public final class PSRDataGenJobParameters implements SerialBatchJobParameters {

    @NwDataField(key = "PSRTRName", type = NwDataFieldType.TEXT)
    private String testRunName;

    /**
     * Used within this package to build parameters for a named run; the public no-argument
     * constructor leaves the name null.
     */
    PSRDataGenJobParameters(String testRunName) {
        this.testRunName = testRunName;
    }

    public PSRDataGenJobParameters() {
    }

    public @NonNull String getSummary(NwContext nwCtx) {
        return testRunName;
    }

    public String getTestRunName() {
        return testRunName;
    }
}
