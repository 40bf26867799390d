package com.dortera.cloudt.context.threadpool.support;

import com.dortera.cloudt.context.SpringContextHolder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * 上下文传递委托：汇总所有的{@link ContextTransfer}，在线程间传递上下文
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class ContextTransferDelegate {

    private final List<ContextTransfer> transfers;

    // Values captured from the submitting thread, keyed by transfer. Each instance belongs to one
    // wrapped task.
    private final Map<ContextTransfer, Object> contexts = new HashMap<>();

    private ContextTransferDelegate(List<ContextTransfer> transfers) {
        this.transfers = transfers;
    }

    // The transfers are fetched from Spring on every call, sorted by Ordered or @Order.
    public static ContextTransferDelegate getInstance() {
        return new ContextTransferDelegate(SpringContextHolder.getObjectProvider(ContextTransfer.class).orderedStream()
                .collect(Collectors.toList()));
    }

    /**
     * 获取当前线程的上下文
     */
    public void getContext() {
        transfers.forEach(t -> contexts.put(t, t.getContext()));
    }

    /**
     * 设置上下文到当前线程
     */
    public void setContext() {
        // A transfer with no captured value is given null.
        transfers.forEach(t -> t.setContext(contexts.get(t)));
    }

    /**
     * 清理当前线程的上下文
     */
    public void clearContext() {
        transfers.forEach(ContextTransfer::clearContext);
    }
}
