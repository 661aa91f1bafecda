// Stand-in for the platform that loads the PSR plug-in: registers its jobs and logic blocks and plays one command on a store file.
package net.sysaza.standin;

import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.sysaza.batch.BatchJob;
import net.sysaza.batch.BatchJobContext;
import net.sysaza.batch.BatchJobRepository;
import net.sysaza.batch.BatchRuntime;
import net.sysaza.dataaccess.AutomationBatchService;
import net.sysaza.dataaccess.logicblocks.executor.LogicBlockBase;
import net.sysaza.dataaccess.nate.NateRecord;
import net.sysaza.dataaccess.nate.NateRecordType;
import net.sysaza.dataaccess.nate.NateService;
import net.sysaza.datagenerator.batch.DataGenBatchService;
import net.sysaza.logicblocks.lbcaller.LogicBlockInput;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwcontext.NwUserContextBuilder;
import net.sysaza.nwdb.nwdbimpl.Paging;
import net.sysaza.psr.PSRCreateStackInstance;
import net.sysaza.psr.PSRCreateStackInstanceJobFactory;
import net.sysaza.psr.PSRCreateTestRun;
import net.sysaza.psr.PSRDataGenJobFactory;
import net.sysaza.psr.PSRDeleteStackInstance;
import net.sysaza.psr.PSRDeleteStackInstanceJobFactory;
import net.sysaza.psr.PSRSetUsersDefaultZone;
import net.sysaza.psr.appdynamicsmetrics.AppDynamicsUtils;
import net.sysaza.psr.appdynamicsmetrics.batch.PSRAppDMetricsExtractionBatchJobFactory;
import net.sysaza.psr.performancemetrics.batch.PSRPerformanceMetricsBatchJobFactory;

import org.bson.Document;

public final class PsrHost {

    /** The port of the stand-in HTTP server on the loopback address. */
    public static final String PORT_SETTING = "psr.standin.port";
    private static final String USAGE = String.join(System.lineSeparator(),
        "usage: PsrHost STORE.json insert TABLE RECORD.json",
        "       PsrHost STORE.json action LOGICBLOCK TABLE KEY=VALUE",
        "       PsrHost STORE.json stop JOBID",
        "       PsrHost STORE.json run",
        "       PsrHost STORE.json show [TABLE]");

    private static final Map<String, Supplier<LogicBlockBase>> LOGIC_BLOCKS = Stream.<Supplier<LogicBlockBase>>of(
            PSRCreateStackInstance::new, PSRDeleteStackInstance::new, PSRCreateTestRun::new, PSRSetUsersDefaultZone::new)
        .collect(Collectors.toMap(block -> block.get().getClass().getSimpleName(), block -> block));

    static {
        final BatchRuntime runtime = BatchRuntime.getServices();
        Stream.of(new PSRCreateStackInstanceJobFactory(), new PSRDeleteStackInstanceJobFactory(), new PSRDataGenJobFactory(),
                new PSRAppDMetricsExtractionBatchJobFactory(), new PSRPerformanceMetricsBatchJobFactory(),
                new AutomationBatchService.JobFactory(), new DataGenBatchService.JobFactory())
            .forEach(runtime::registerFactory);
        NateService.getService().registerInsertLogicBlock("PSRStackInstance", PSRCreateStackInstance::new);
        NateService.getService().registerInsertLogicBlock("PSRTestRun", PSRCreateTestRun::new);
    }

    private final PrintStream out;
    private final PrintStream err;
    private final NwContext hostContext = new NwUserContextBuilder("admin").setTenant("main").setZone("main").build();

    public PsrHost(PrintStream out, PrintStream err) {
        this.out = out;
        this.err = err;
    }

    public static void main(String[] args) {
        System.exit(new PsrHost(System.out, System.err).execute(args));
    }

    /** Plays one command; the store is written back only when the command succeeds. Returns the exit code. */
    public int execute(String... args) {
        if (args.length < 2) {
            err.println(USAGE);
            return 2;
        }
        final Path storeFile = Path.of(args[0]);
        final StandInStore store = StandInStore.get();
        try {
            store.load(storeFile);
            switch (args[1] + "/" + args.length) {
                case "insert/4" -> insert(args[2], Path.of(args[3]));
                case "action/5" -> action(args[2], args[3], args[4]);
                case "stop/3" -> {
                    BatchRuntime.getServices().getOperator().requestStop(args[2]);
                    out.println("Stop asked for job " + args[2]);
                }
                case "run/2" -> run();
                case "show/2" -> store.tableNames().forEach(this::show);
                case "show/3" -> show(args[2]);
                default -> {
                    err.println(USAGE);
                    return 2;
                }
            }
            store.save(storeFile);
            return 0;
        } catch (Exception e) {
            err.println("Refused: " + e.getMessage());
            return 1;
        }
    }

    private void insert(String table, Path recordFile) throws Exception {
        final Document record = Document.parse(Files.readString(recordFile, StandardCharsets.UTF_8));
        final NateRecord stored = NateService.getService()
            .createInsertOperation(hostContext, new NateRecord.Builder().table(table).dataDocument(record).build())
            .execute();
        out.println(StandInStore.toJson(stored.getDataDocument()));
    }

    /** Runs the logic block on the live record whose key holds the value and writes its output back, unless it deleted the record. */
    private void action(String logicBlockName, String table, String keyValue) throws Exception {
        final Supplier<LogicBlockBase> logicBlock = LOGIC_BLOCKS.get(logicBlockName);
        final String[] filter = keyValue.split("=", 2);
        if (logicBlock == null || filter.length != 2) {
            throw new IllegalArgumentException("No logic block " + logicBlockName + " or no KEY=VALUE in " + keyValue);
        }
        final List<Document> found = StandInStore.get().find(table, new Document(filter[0], filter[1])
            .append(StandInStore.NW_NATE_ID, NateRecordType.LIVE_NATE_ID), null, Paging.LIMIT_ONE_OFFSET_ZERO);
        if (found.isEmpty()) {
            throw new IllegalArgumentException("No " + table + " record with " + keyValue);
        }
        final Document nwIdFilter = new Document(StandInStore.NW_ID, found.get(0).get(StandInStore.NW_ID));
        final Document output = logicBlock.get().run(hostContext, new LogicBlockInput(found.get(0))).getOutputRecordData();
        if (StandInStore.get().findStored(table, nwIdFilter) != null) {
            StandInStore.get().update(table, nwIdFilter, output, false);
        }
        out.println(StandInStore.toJson(output));
    }

    /** Runs the waiting jobs with the stand-in HTTP server up, printing each job as it ends. */
    private void run() throws Exception {
        BatchRuntime.getServices().getOperator().setJobEndListener(this::printJob);
        try (StandInHttpServer server = new StandInHttpServer(Integer.getInteger(PORT_SETTING, 18080))) {
            if (System.getProperty(AppDynamicsUtils.CONTROLLER_URL_SETTING) == null) {
                System.setProperty(AppDynamicsUtils.CONTROLLER_URL_SETTING, server.getUrl() + StandInHttpServer.CONTROLLER_PATH);
            }
            BatchRuntime.getServices().getOperator().runWaitingJobs();
        }
    }

    private void printJob(BatchJobContext jobContext, BatchJob job) {
        final Document record = StandInStore.get().findStored(BatchJobRepository.TABLE,
            new Document(StandInStore.NW_ID, jobContext.getNwId()));
        out.println(jobContext.getType() + " job " + jobContext.getNwId() + ": " + jobContext.getStatus());
        out.println("  progress: " + jobContext.getProgress());
        out.println("  parameters: " + jobContext.getParameters().getSummary(hostContext));
        if (job != null) {
            try {
                out.println("  notification: " + job.getNotificationMessage(hostContext));
                final String details = job.getNotificationDetails(hostContext);
                if (details != null) {
                    out.println("  details: " + details);
                }
            } catch (RuntimeException e) {
                out.println("  notification failed: " + e);
            }
        }
        for (String key : List.of("Errors", "Results")) {
            if (record.get(key) != null) {
                out.println("  " + key.toLowerCase() + ": " + new Document(key, record.get(key)).toJson());
            }
        }
    }

    private void show(String table) {
        out.println(StandInStore.toJson(new Document(table, StandInStore.get().table(table))));
    }
}
