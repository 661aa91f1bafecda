/*
 * Checks, without PsrHost, the rules the stack instance jobs rely on. Status labels must
 * round-trip, instance names are validated when a document is converted to an object,
 * CloudFormationTemplate builds its key maps in a set way, and the parameters summary is formatted
 * a set way. Conversions go through NwDataUtils.documentToObject, the same path the store records
 * take.
 */
package net.sysaza.psr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.sys.NwSysDataUtilsException;

import org.bson.Document;
import org.junit.jupiter.api.Test;

/**
 * The rules the stack-instance jobs rest on.
 */
class StackInstanceRulesTest {

    @Test
    void statusesAreReadByLabelAndAnUnknownLabelIsRefused() throws NwSysDataUtilsException {
        for (PSRStackInstanceStatus status : PSRStackInstanceStatus.values()) {
            // Each status's toString is its label, and valueOfLabel turns that label back into the
            // same constant.
            assertEquals(status, PSRStackInstanceStatus.valueOfLabel(status.toString()));
        }
        final PSRStackInstance instance = NwDataUtils.documentToObject(PSRStackInstance.class,
            new Document("PSRSIName", "perf01").append("PSRSIStatus", "Creating RDS Instance"));
        // Converting a document maps the stored label "Creating RDS Instance" to CREATING_RDS.
        assertEquals(PSRStackInstanceStatus.CREATING_RDS, instance.getStatus());

        final PSRRuntimeException e = assertThrows(PSRRuntimeException.class,
            () -> PSRStackInstanceStatus.valueOfLabel("READY"));
        assertEquals("PSR-002 Unknown stack instance status READY.", e.getMessage());
    }

    @Test
    void anInstanceNameStartsWithALetterAndHoldsFourToTwentyLettersOrDigits() throws NwSysDataUtilsException {
        // These names test the limits: four characters, eighteen (a T followed by seventeen
        // digits) and twenty.
        for (String name : List.of("abcd", "T20261217190437518", "a1234567890123456789")) {
            assertEquals(name, NwDataUtils.documentToObject(PSRStackInstance.class, new Document("PSRSIName", name))
                .getInstanceName());
        }
        // These names must fail: three characters, twenty-one, a leading digit, a hyphen and a
        // space.
        for (String name : List.of("abc", "a12345678901234567890", "1bad", "perf-01", "perf 01")) {
            final PSRRuntimeException e = assertThrows(PSRRuntimeException.class,
                () -> NwDataUtils.documentToObject(PSRStackInstance.class, new Document("PSRSIName", name)));
            // The message is the code, the name, a colon and then a reason; only the part up to
            // the colon is checked.
            assertTrue(e.getMessage().startsWith("PSR-001 Illegal stack instance name " + name + ":"), e.getMessage());
        }
    }

    /**
     * The AWS parameters include a row whose key is a single space and a MultiAZ row with no
     * value. The key map includes an entry whose AWS key is empty.
     */
    private static Document template(List<Document> nwParameters) {
        return new Document("CFTemplateName", "PSRRDS")
            .append("CFNwParameters", nwParameters)
            .append("CFAwsParameters", List.of(new Document("CFAwsKey", "Engine").append("CFValue", "postgres"),
                new Document("CFAwsKey", " ").append("CFValue", "dropped"), new Document("CFAwsKey", "MultiAZ")))
            .append("CFNwAwsKeyMap", List.of(new Document("CFNwKey", "DBName").append("CFAwsKey", "DbNameParam"),
                new Document("CFNwKey", "DBInstanceClass").append("CFAwsKey", "")));
    }

    @Test
    void templateMapsDropBlankKeysKeepValuelessRowsAndARepeatedKeyFailsTheLoad() throws NwSysDataUtilsException {
        final CloudFormationTemplate template = NwDataUtils.documentToObject(CloudFormationTemplate.class,
            template(List.of(new Document("CFNwKey", "DbPort").append("CFValue", "5432"),
                new Document("CFNwKey", "").append("CFValue", "dropped"), new Document("CFNwKey", "DbDomain"))));

        // A blank CFNwKey row is dropped, so looking up "" gives null, while DbDomain, which has
        // no value, reads as "".
        assertEquals("5432", template.getNwParam("DbPort"));
        assertNull(template.getNwParam(""));
        assertEquals("", template.getNwParam("DbDomain"));
        // A whitespace-only key counts as blank and is dropped. A row with no value is kept with
        // "".
        assertEquals(Map.of("Engine", "postgres", "MultiAZ", ""), template.getAwsParamMap());
        assertEquals("DbNameParam", template.getAwsKey("DBName"));
        // A mapping whose AWS key is empty is dropped, so the lookup gives null.
        assertNull(template.getAwsKey("DBInstanceClass"));

        // DbPort appears twice, which fails the whole conversion with IllegalStateException rather
        // than keeping one of the values.
        assertThrows(IllegalStateException.class, () -> NwDataUtils.documentToObject(CloudFormationTemplate.class,
            template(List.of(new Document("CFNwKey", "DbPort").append("CFValue", "5432"),
                new Document("CFNwKey", "DbPort").append("CFValue", "5433")))));
    }

    @Test
    void theParametersSummaryJoinsTestRunAndInstanceLeavingOutBlankParts() {
        // The summary joins the test run and the instance as "Nightly1-perf01". A blank or missing
        // test run leaves only the instance name, and with neither part the summary is "".
        assertEquals("Nightly1-perf01", new PSRStackInstanceParameters("perf01", "Nightly1").getSummary(null));
        assertEquals("perf01", new PSRStackInstanceParameters("perf01", " ").getSummary(null));
        assertEquals("perf01", new PSRStackInstanceParameters("perf01").getSummary(null));
        assertEquals("", new PSRStackInstanceParameters().getSummary(null));
    }
}
