/*
 * Writes a readable dump of every live thread to a file. dumpStacks first takes a ThreadMXBean
 * snapshot keyed by thread id, then hands it to dumpTraces, which walks a second snapshot from
 * Thread.getAllStackTraces. For each thread, dumpTraces writes a header line, two lines of MXBean
 * details when that id was in the first snapshot, and then the stack frames. The two snapshots are
 * taken at different moments, so a thread may appear in one but not the other.
 */
package br.com.meldaria.skw.environment.utils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ThreadTool {

	public static void dumpStacks(File dumpFile) throws IOException {
		ThreadMXBean mxBean = ManagementFactory.getThreadMXBean();
		// A maxDepth of 0 asks for no stack frames here; the frames come from getAllStackTraces
		// instead.
		ThreadInfo[] threadInfos = mxBean.getThreadInfo(mxBean.getAllThreadIds(), 0);
		Map<Long, ThreadInfo> threadInfoMap = new HashMap<Long, ThreadInfo>();
		for (ThreadInfo threadInfo : threadInfos) {
			// threads that ended after getAllThreadIds come back as null
			if (threadInfo != null) {
				threadInfoMap.put(threadInfo.getThreadId(), threadInfo);
			}
		}

		// FileWriter replaces any existing content of the file, and finally closes the writer even
		// when writing throws.
		Writer writer = new BufferedWriter(new FileWriter(dumpFile));
		try {
			dumpTraces(mxBean, threadInfoMap, writer);
		} finally {
			writer.close();
		}

	}

	private static void dumpTraces(ThreadMXBean mxBean, Map<Long, ThreadInfo> threadInfoMap, Writer writer)
			throws IOException {

		// This snapshot is taken after the MXBean one, so its thread set can differ from the ids
		// in threadInfoMap.
		Map<Thread, StackTraceElement[]> stacks = Thread.getAllStackTraces();

		StringBuilder msg = new StringBuilder();

		msg.append("Dump das ").append(stacks.size()).append(" thread gerado em ")
				.append(new SimpleDateFormat("yyyy/MM/dd HH:mm:ss z").format(new Date(System.currentTimeMillis())))
				.append("\n\n");
		writer.write(msg.toString());

		for (Map.Entry<Thread, StackTraceElement[]> entry : stacks.entrySet()) {
			Thread thread = entry.getKey();
			// The builder is reused, so each block clears it before appending.
			msg.setLength(0);
			msg.append("\"").append(thread.getName()).append("\"").append(" prio=").append(thread.getPriority())
					.append(" tid=").append(thread.getId()).append(" ").append(thread.getState()).append(" ")
					.append(thread.isDaemon() ? "deamon" : "worker").append("\n");
			writer.write(msg.toString());

			// This is null for a thread that started after the MXBean snapshot or ended before it,
			// and the details lines are then skipped.
			ThreadInfo threadInfo = threadInfoMap.get(thread.getId());

			if (threadInfo != null) {
				msg.setLength(0);
				msg.append("    native=").append(threadInfo.isInNative()).append(", suspended=")
						.append(threadInfo.isSuspended()).append(", block=").append(threadInfo.getBlockedCount())
						.append(", wait=").append(threadInfo.getWaitedCount()).append("\n");
				writer.write(msg.toString());

				msg.setLength(0);
				// When the thread is not blocked or waiting, the lock name and owner name append
				// as "null" and the owner id is -1.
				msg.append("    lock=").append(threadInfo.getLockName()).append(" owned by ")
						.append(threadInfo.getLockOwnerName()).append(" (").append(threadInfo.getLockOwnerId())
						.append("), cpu=").append(mxBean.getThreadCpuTime(threadInfo.getThreadId()) / 1000000)
						.append(", user=").append(mxBean.getThreadUserTime(threadInfo.getThreadId()) / 1000000)
						.append("\n");
				writer.write(msg.toString());
			}

			for (StackTraceElement element : entry.getValue()) {
				msg.setLength(0);
				msg.append("        ").append(element.toString()).append("\n");
				writer.write(msg.toString());
			}
			writer.write("\n");
		}
	}

}
