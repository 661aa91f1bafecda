/*
 * Logic block that applies a fixed default-zone update to the users table through a dedicated
 * "psr.master" zone context and then passes its input record through unchanged. It opens the
 * context and a connection for the users table entry shared with PSRCreateStackInstanceJob, runs
 * one patch-mode update and commits before both resources are closed.
 */
package net.sysaza.psr;

import java.util.Map;

import net.sysaza.dataaccess.logicblocks.executor.LogicBlockBase;
import net.sysaza.logicblocks.lbcaller.LogicBlockInput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutputDefault;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwcontext.NwUserContext;
import net.sysaza.nwcontext.NwUserContextBuilder;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.nwdbimpl.NwDbUpdateStatementLowLevelBuilder;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

public final class PSRSetUsersDefaultZone extends LogicBlockBase {

	@Override
	public @NonNull LogicBlockOutput execute(final LogicBlockInput logicBlockInput) throws NwException {

		// The caller's user, tenant and lifecycle are reused, so the update runs as the same user
		// but in the psr.master zone.
		NwContext nwContext = this.getNwContext();

		Document inDoc = logicBlockInput.getInputRecordData();

		// The context is built as async with long-running cancellation turned off.
		// Try-with-resources closes the connection first and then the context, after the commit
		// below.
		try (NwUserContext psrMasterContext = new NwUserContextBuilder(nwContext.getUser())
				.setTenant(nwContext.getTenant()).setZone("psr.master").setLifecycle(nwContext.getLifecycle())
				.setAsyncType(true).cancelLongRunningLb(false).build();
				NwDbConnection dbConnection = NwDbConnection.getConnection(psrMasterContext,
						PSRCreateStackInstanceJob.USERS_TABLE_ENTRY.getValue())) {

			// The update document comes from PSRCreateStackInstanceJob.UPDATE_DEFAULT_ZONE_DOC. It
			// runs with an empty filter document and an empty field map, in patch mode and with
			// tenancy skipped.
			new NwDbUpdateStatementLowLevelBuilder(psrMasterContext,
					PSRCreateStackInstanceJob.USERS_TABLE_ENTRY, PSRCreateStackInstanceJob.UPDATE_DEFAULT_ZONE_DOC)
							.setFilterCriteriaAndFieldMap(new Document(), Map.of()).setPatchMode(true)
							.setSkipTenancy(true).build().execute(dbConnection);

			// The commit goes through the context rather than the connection. It must run inside
			// the try block, while the context is still open.
			psrMasterContext.commit();
		}

		// The output record is the input document itself, so later blocks see exactly what came
		// in.
		return new LogicBlockOutputDefault.Builder().setOutputRecordData(inDoc).build();
	}

}
