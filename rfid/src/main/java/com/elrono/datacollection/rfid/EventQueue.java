package com.elrono.datacollection.rfid;

// Circular queue of BasicReaderEvents consumed by EventProcessor

class EventQueue {
	/**
	 * Read once from the owner. One slot is always left unused to tell full from empty, so at most
	 * size-1 events can be pending.
	 */
	private int EVT_QUEUE_SIZE;
	
	private int tail;
	private int head;
	private BasicReaderEvent[] queue;

	public EventQueue(Object source) {		
		EVT_QUEUE_SIZE = ((BasicBRIReader)source).getEventQueueSize();
		queue = new BasicReaderEvent[EVT_QUEUE_SIZE];
		for (int i = 0; i < EVT_QUEUE_SIZE; i++) {
			queue[i] = new BasicReaderEvent(source);
		}
	}
	
	/**
	 * Producers fill this slot in place, then call queue() to publish it.
	 */
	public BasicReaderEvent getTailNode() {
		// This returns an unqueued BasicReaderEvent for callers to operate on
		return queue[tail];
	}
	
	public synchronized void queue() throws BasicReaderException {		
		// When the queue is full, tail stays where it is, so the pending events are kept.
		int next = (tail + 1) % EVT_QUEUE_SIZE;
		if (next == head)
			throw new BasicReaderException(BasicReaderException.BEX_EVENT_QUEUE_OVERFLOW);
		tail = next;
		BasicBRIReader.logger.logTrace("EventQueue - notify", Logger.SEVERITY_DEBUG);
		// Only one consumer thread waits, so waking a single waiter is enough.
		notify();
        BasicBRIReader.logger.logTrace("EventQueue - notified", Logger.SEVERITY_DEBUG);
	}
	
	public synchronized BasicReaderEvent dequeue() {
		BasicReaderEvent evt;
       	while (head == tail) {
        	try {
    	        BasicBRIReader.logger.logTrace("EventQueue - wait", Logger.SEVERITY_DEBUG);
    	        // now safe to call wait
            	wait();
            	BasicBRIReader.logger.logTrace("EventQueue - awake", Logger.SEVERITY_DEBUG);
            }
	        catch (InterruptedException ex) {
    	        BasicBRIReader.logger.logTrace("EventQueue - interrupted", Logger.SEVERITY_DEBUG);
				// if interrupted, fall out with null evt
				return null;
			}
       	}
       	// The event stays in its slot; the caller must call releaseEvent() when done with it.
       	evt = queue[head];
       	// head advances in releaseEvent()
		return evt;
	}
		
	public synchronized void releaseEvent() {
		head = (head + 1) % EVT_QUEUE_SIZE;
	}
	
}
