/*
 * Runs one thread that takes events from the owner's EventQueue and passes each to the owner's
 * fire method for its type. start creates the thread. stop clears the running flag and interrupts
 * the thread, so a blocked dequeue returns null and the loop ends. When the owner's
 * m_fAutoPollTriggerEvents is set, readyForNextTriggerEvent is called at thread start, after each
 * trigger event and after a reconnect event.
 */
package com.elrono.datacollection.rfid;

class EventProcessor implements Runnable {

    private Thread myThread;
    private BasicBRIReader owner;
    private boolean m_fRunning;
    private EventQueue eventQueue;

    // Constructor
    public EventProcessor(BasicBRIReader receiver) {
        owner = receiver;
        m_fRunning = false;
        // The queue reference is taken once here, so the owner must create its queue before
        // constructing this processor, as BasicEPCReader does; a later replacement of
        // owner.eventQueue is not seen.
        eventQueue = receiver.eventQueue;	// BasicBRIReader will create the eventQueue
    }

    public void start() {
        // A second call does nothing, and since myThread is never cleared, the processor cannot be
        // restarted after its thread exits.
        if (myThread == null) {
            myThread = new Thread(this);
            myThread.setPriority(6);
            myThread.start();
        }
    }

    public void stop() {
    	m_fRunning = false;
        if (myThread != null) {
            // interrupts myThread if it is waiting in eventQueue.dequeue()
            myThread.interrupt();
        }
    }
        
    private void handleError() {
        m_fRunning = false;
    }
    
    public void run() {
    	m_fRunning = true;
    	
    	// prepare to receive trigger events
        if (owner.m_fAutoPollTriggerEvents) {
            try {
                owner.readyForNextTriggerEvent();
            }
            catch (BasicReaderException ex) {
                owner.logger.logTrace("EventProcessor - send triggerwait error, " + ex.getMessage(), Logger.SEVERITY_ERROR);
            }
        }
        	        	
        while (m_fRunning) {
        	
        	owner.logger.logTrace("EventProcessor - wait", Logger.SEVERITY_DEBUG);    
        	// dequeue returns the head slot without removing it; releaseEvent in the finally block
        	// advances head.
        	BasicReaderEvent evt = eventQueue.dequeue();	// blocks waiting for next event
        	owner.logger.logTrace("EventProcessor - awake", Logger.SEVERITY_DEBUG);

        	if (evt == null) {
        		// dequeue returns null on an interrupt
        		m_fRunning = false;
        		continue;
        	}
        		
            try {
                // Types with no case, such as EVT_UNKNOWN, dispatch nothing and are only released.
                switch (evt.getEventType()) {
                
                case BasicReaderEvent.EVT_TRIGGER:
                	owner.fireAsyncTriggerEvent(evt);
                	if(owner.m_fAutoPollTriggerEvents) {
                		owner.readyForNextTriggerEvent();
                	}
                	evt = null;
      		        break;
      		  
                case BasicReaderEvent.EVT_RADIO:
                    owner.fireAsyncRadioEvent(evt);
                    evt = null;
                    break;
                
                case BasicReaderEvent.EVT_DCE:
                	owner.fireAsyncDCEEvent(evt);
                	evt = null;
                	break;
                
                case BasicReaderEvent.EVT_TAG:
                	owner.fireAsyncTagEvent(evt);
                	evt = null;
                	break;

                // This internal event reaches no listener; it only re-arms trigger polling after a
                // reconnection.
                case BasicReaderEvent.EVT_READER_RECONNECTED:
                	if (owner.m_fAutoPollTriggerEvents) {
                		owner.readyForNextTriggerEvent();
                	}
                	evt = null;
                	break;
                }    // switch
            }
            catch (BasicReaderException ex) {
                owner.logger.logTrace("EventProcessor - error, " + ex.getMessage(), Logger.SEVERITY_ERROR);
            }
            catch (Throwable ex) {
                owner.logger.logTrace("EventProcessor - error, " + ex.getMessage(), Logger.SEVERITY_ERROR);
            }
            finally {
                // Head advances only after dispatch, so the slot is not refilled while listeners
                // read it. It advances when a fire method throws too, so the event is not
                // dequeued again.
                eventQueue.releaseEvent();
            }

        } // while
        owner.logger.logTrace("EventProcessor - thread exits", Logger.SEVERITY_DEBUG);
    }
    
}
