/*
 * Runs one background thread that takes items from a bounded LinkedBlockingQueue and hands each to
 * process, which subclasses override. add enqueues without blocking, and start launches the loop.
 * dispose sets isStop and interrupts the thread, so a blocked take wakes up and the loop ends.
 */
package com.gateway.utils;

import java.util.concurrent.LinkedBlockingQueue;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AsyncBase<T> {
    private LinkedBlockingQueue<T> queue;

    protected final Logger logger = LoggerFactory.getLogger(getClass());
    public Thread thread;
    protected boolean isStop = false;

    public String className = null;

    /**
     * Default capacity for the no-argument constructor, which makes that queue effectively
     * unbounded.
     */
    protected static int maxSize = Integer.MAX_VALUE;

    public AsyncBase() {
        this(true, maxSize);
    }

    public AsyncBase(int maxSize) {
        this(true, maxSize);
    }
    
    /**
     * Only Throwables that are not Exceptions, such as Errors, reach this handler, because the
     * loop catches every Exception itself.
     */
    public class ExceptionHandler implements Thread.UncaughtExceptionHandler{
        @Override
        public void uncaughtException(Thread t, Throwable e) {
            logger.error("An exception has been captured\n");
            logger.error("Thread: {}\n", t.getName());
            logger.error("Exception: {}: {}\n", e.getClass().getSimpleName(), e.getMessage());
            logger.error("Stack Trace: {}\n", e);
            logger.error("Thread status: {}\n", t.getState());
        }
    }

    public AsyncBase(boolean autoStart, int maxSize) {
        queue = new LinkedBlockingQueue<T>(maxSize);
        thread = new Thread(new Runnable() {
            @Override
            final public void run() {
                while (!isStop) {
                    try {
                        logger.debug("{} process begin", className);
                        // take blocks until an item arrives. An interrupt from dispose lands in
                        // the empty catch, and the loop then re-checks isStop.
                        T obj = queue.take();
                        logger.debug("{} process data[{}]", className, obj);
                        process(obj);
                        logger.debug("{} process end", className);
                    } catch (InterruptedException e) {
                    } catch (Exception ex) {
                        logger.warn("deliver process error[{}]", ex);
                    }
                }
                logger.info("{} exit", className);
            }
        });
        
        thread.setUncaughtExceptionHandler(new ExceptionHandler());
        // With autoStart false, isStop is set and the thread stays unstarted until start is
        // called.
        if (autoStart) start();
        else isStop = true;
    }
    
    public Thread getThread(){
    	return thread;
    }
    
    public LinkedBlockingQueue<T> getQueue(){
    	return queue;
    }

    public void start() {
        className = (className != null) ? className : getClass().getSimpleName();
        logger.debug("{} start", className);

        if (!StringUtils.isEmpty(className)) {
            thread.setName(className);
        }

        isStop = false;
        // A thread whose loop has ended is not alive, and Thread.start on it throws
        // IllegalThreadStateException, so an instance cannot be restarted once dispose has let it
        // exit.
        if (!thread.isAlive()) {
            thread.start();
        }
    }

    protected void process(T item) {
    }


    public void add(T item){
        // offer returns false instead of blocking when the queue already holds maxSize items, so a
        // full queue drops the item with a warning.
        boolean flag = queue.offer(item);
        if (!flag) {
            logger.warn("queue[{}] is full[size:{}],so drop[{}]", className,queue.size(),item);
        }
    }

    public void dispose() {
        isStop = true;
        
        try {
            if (thread.isAlive()) thread.interrupt();
        } catch (Exception e) {}
        
        logger.info("{} stop", className);
    }
}
