// Stand-in for the platform's batch runtime: the job factories, the operator and the repository.
package net.sysaza.batch;

import java.util.EnumMap;
import java.util.Map;

public final class BatchRuntime {

    private static final BatchRuntime SERVICES = new BatchRuntime();

    private final Map<BatchJobType, BatchJobFactory> factories = new EnumMap<>(BatchJobType.class);
    private final BatchJobRepository repository = new BatchJobRepository(this);
    private final BatchJobOperator operator = new BatchJobOperator(repository);

    private BatchRuntime() {
    }

    public static BatchRuntime getServices() {
        return SERVICES;
    }

    public void registerFactory(BatchJobFactory factory) {
        factory.getTypes().forEach(type -> factories.put(type, factory));
    }

    BatchJobFactory getFactory(BatchJobType type) {
        final BatchJobFactory factory = factories.get(type);
        if (factory == null) {
            throw new IllegalStateException("No job factory is registered for " + type);
        }
        return factory;
    }

    public BatchJobOperator getOperator() {
        return operator;
    }

    public BatchJobRepository getRepository() {
        return repository;
    }
}
