package ElroTra;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.UUID;
import java.util.Vector;

/**
 * The PageLoader class provides for the paging of scan results.
 */
public class PageLoader {
    private final RequestContext context;
    private final PageLoadTask task;

    /**
     * Set the page key for scan.
     *
     * @param path page key
     */
    public void setPath(String path) {
        task.setPath(path);
    }

    /**
     * Create a new PageLoader with the given parameters.
     *
     * @param context the statement's RequestContext
     * @param columns instance of TableMetadata class
     * @param fieldNames the names of the result columns
     * @param tablePath instance of TablePathParser class
     */
    public PageLoader(RequestContext context, TableMetadata columns, Hashtable fieldNames, TablePathParser tablePath) {
        this.context = context;
        task = new PageLoadTask(context, columns, fieldNames, tablePath);
    }

    /**
     * Get the page results of scan using PageLoadTask.
     *
     * @throws DriverException - if an error occurs during execution
     */
    public void load() throws DriverException {
        Execution e = this.context.getExecution();
        StateStore state = (StateStore)e.getAttribute("statestore");
        SessionContext conn = (SessionContext)e.getAttribute("connection");
        // The waiter is stored under "mti" in the state store. Later load calls resume the same
        // scan instead of scheduling a new one.
        WaitHolder wh = (WaitHolder)state.get("mti");
        if (wh == null) {
            Waiter w = e.schedule(this.task, e.getScheduler());
            // The timeout comes from the connection's "timeout" setting, which defaults to 60.
            w.setTimeout(conn.getInt("timeout", 60));
            w.setMaxWait(10000);
            wh = new WaitHolder(w);
            state.put("mti", wh);
        }

        pump(wh.waiter, e);
    }

    /**
     * Processes the waiter while it has pending work, at most 2000 times.
     *
     * @param w instance of Waiter class
     * @param e instance of Execution class
     * @throws DriverException  - if an error occurs during execution
     */
    private void pump(Waiter w, Execution e) throws DriverException {
        int count = 0;
        int iterationLimit = 2000;

        // Each load makes at most 2000 process calls.
        while (w.hasPending() && count < iterationLimit) {
            count++;
            w.process(e);
            // Only when the limit is reached is a new random next token stored. Stopping because
            // no work is pending stores none.
            if (count == iterationLimit) {
                this.context.getTokenStore().setNextToken(UUID.randomUUID().toString());
            }
        }
    }

    /**
     * The PageLoadTask class runs the scan, split into segments
     * that are executed in parallel.
     */
    class PageLoadTask implements Task {
        private final RequestContext context;
        private final TableMetadata columns;
        private final Hashtable fieldNames;
        private final TablePathParser tablePath;

        private String path = null;

        /**
         * Create a new PageLoadTask with the given parameters.
         *
         * @param context the statement's RequestContext
         * @param columns instance of TableMetadata class
         * @param fieldNames the names of the result columns
         * @param tablePath instance of TablePathParser class
         */
        public PageLoadTask(RequestContext context, TableMetadata columns, Hashtable fieldNames, TablePathParser tablePath) {
            this.context = context;
            this.columns = columns;
            this.fieldNames = fieldNames;
            this.tablePath = tablePath;
        }

        /**
         * Set the page key for scan.
         *
         * @param path page key
         */
        public void setPath(String path) {
            this.path = path;
        }

        /**
         * Returns no name.
         */
        @Override
        public String getName() {
            return null;
        }

        /**
         * Executes the task based on the MaxThreads configured by user to divide the tasks
         * and use multiple segments for scan operation.
         *
         * @param e instance of Execution class
         * @throws DriverException - if an error occurs during execution
         */
        @Override
        public void execute(Execution e) throws DriverException {
            // One waiter slot per configured thread, and slot i scans segment i. With zero threads
            // no segment is scheduled and waitForAll returns at once.
            final int maxConcurrency = DynamoDbUtil.getMaxThreads(context.getSettings());
            Waiter[] ws = new Waiter[maxConcurrency];

            Hashtable attrs = new Hashtable();
            // Only mapped columns go into attrs. Each is keyed by its full path, with a
            // one-element Vector holding its data type.
            for (int i = 0; i < columns.getColumnCount(); i++) {
                if (columns.isMapped(i)) {
                    String field = columns.getColumnProperty(i, "other:fullpath");
                    String type = columns.getColumnProperty(i, "other:dynamodatatype");
                    Vector v = new Vector();
                    v.add(type);
                    attrs.put(field, v);
                }
            }
            int pos = 0;
            e.getResults().setDynamicColumns(true);
            // Result positions follow Hashtable key order, which is not the insertion order. Each
            // position gets a null placeholder in the values list.
            Enumeration keys = this.fieldNames.keys();
            while (keys.hasMoreElements()) {
                Object key = keys.nextElement();
                String value = (String) this.fieldNames.get(key);
                e.getResults().getColumnIndexes().put(value.toLowerCase(), pos++);
                e.getResults().getValues().add(null);
            }

            // A single page is read first. If it returns no exclusive start key, segment 0 needs
            // no scheduling.
            ScanPaginator sp = new ScanPaginator(this.context.getSettings(), attrs, this.fieldNames, this.tablePath);
            sp.setDocumentPath(path);
            sp.setSinglePage(true);
            e.run(sp);
            // Counts segment 0 as finished in advance when the first page ended the scan, so
            // waitForAll can reach the slot count.
            int finished = 0;
            for (int i = 0; i < maxConcurrency; i++) {
                if (i == 0 && ConfigUtils.isEmpty(sp.getExclusiveStartKey())) {
                    finished++;
                    continue;
                }
                ScanPaginator paginator = new ScanPaginator(this.context.getSettings(), attrs, fieldNames, tablePath);
                paginator.setDocumentPath(path);
                // pass the mapping from field names to positions for each segment
                paginator.setAttributeNames(e.getResults().getColumnIndexes());
                paginator.setSegment(i);
                // Segment 0 resumes from the key where the first page stopped, so that page is not
                // read again.
                if (i == 0) {
                    if (!ConfigUtils.isEmpty(sp.getExclusiveStartKey())) {
                        paginator.setExclusiveStartKey(sp.getExclusiveStartKey());
                    }
                }
                ws[i] = e.schedule(paginator, e.getScheduler());
                ws[i].setTimeout(this.context.getSettings().getInt("timeout", 60));
                ws[i].setMaxWait(2000);
            }

            try {
                waitForAll(e, ws, finished);
            } catch (Exception ex) {
                throw DriverExceptions.wrap(ex);
            }
        }

        /**
         * Ensures that all the scan tasks are executed that are being run using
         * multiple segments.
         *
         * @param e instance of Execution class
         * @param waiters instance of Waiter class
         * @throws DriverException  - if an error occurs during execution
         */
        private void waitForAll(Execution e, Waiter[] waiters, int finished) throws DriverException {
            // Visits slots round-robin with up to 500 process calls per visit, and skips null
            // slots. A done slot is nulled so it is counted only once, and the loop ends when
            // finished equals the slot count.
            int idx = 0;
            int iterationLimit = 500;

            while (finished != waiters.length) {
                int count = 0;

                if (waiters[idx] == null) {
                    // Wraps idx from the last slot back to 0.
                    idx = idx == (waiters.length - 1) ? -1 : idx;
                    ++idx;
                    continue;
                }

                while (waiters[idx].isPending(0) && count < iterationLimit) {
                    count++;
                    waiters[idx].process(e);
                }
                if (waiters[idx].isDone()) {
                    waiters[idx].finish();
                    ++finished;
                    waiters[idx] = null;
                }
                idx = idx == (waiters.length - 1) ? -1 : idx;
                ++idx;
            }
        }
    }
}
