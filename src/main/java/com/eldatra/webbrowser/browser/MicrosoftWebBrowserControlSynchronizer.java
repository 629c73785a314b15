/*
 * Tracks one navigation at a time of a wrapped browser control and lets another thread block until
 * it ends. startMonitoringBrowserNavigation resets the state, stores the options, arms a one-count
 * latch and submits a timer task to a single-thread executor. Location and progress listeners turn
 * control callbacks into event types, which webBrowserControlEventOccured applies to shared
 * volatile flags. Every ending event (document complete, move to another browser, timeout or
 * cancel) goes through browserNavigationIsComplete, which records success or failure, stops the
 * timer, then clears and releases the latch that waitUntilNavigationComplete awaits. Callbacks
 * outside a monitored navigation count as asynchronous navigation and throw unless the options
 * allow it.
 */
package com.eldatra.webbrowser.browser;

import com.eldatra.common.error.FetchRuntimeException;
import com.eldatra.common.util.javax.Threads;
import com.eldatra.other.org.eclipse.swt.browser.LocationEvent;
import com.eldatra.other.org.eclipse.swt.browser.LocationEvent2;
import com.eldatra.other.org.eclipse.swt.browser.LocationListener;
import com.eldatra.other.org.eclipse.swt.browser.ProgressEvent;
import com.eldatra.other.org.eclipse.swt.browser.ProgressListener;

import edu.emory.mathcs.backport.java.util.concurrent.CountDownLatch;
import edu.emory.mathcs.backport.java.util.concurrent.ExecutorService;
import edu.emory.mathcs.backport.java.util.concurrent.Executors;
import edu.emory.mathcs.backport.java.util.concurrent.Future;

import org.apache.log4j.Logger;

public class MicrosoftWebBrowserControlSynchronizer
{

	protected static Logger s_logger =
		Logger.getLogger(MicrosoftWebBrowserControlSynchronizer.class);


	/**
	 * Typesafe constants compared with ==, so only the three shared instances are meaningful.
	 */
	static class Status
	{
		private Status(String name)
		{
			m_name = name;
		}

		public String toString()
		{
			return m_name;
		}

		private String m_name;
	}

	static final Status STATUS_NAVIGATING = new Status("Navigating");
	static final Status STATUS_SUCCESS = new Status("Success");
	static final Status STATUS_FAILURE = new Status("Failure");




	/**
	 * Event kinds passed to webBrowserControlEventOccured, also compared by identity.
	 */
	static class EventType
	{
		private EventType(String name)
		{
			m_name = name;
		}

		public String toString()
		{
			return m_name;
		}

		private String m_name;
	}

	static final EventType EVENT_BEFORE_NAVIGATE =
		new EventType("BeforeNavigate");

	static final EventType EVENT_NAVIGATION_MONITORING_CANCELLED =
		new EventType("ErrorNavigationMonitoringCancelled");

	static final EventType EVENT_FINAL_DOCUMENT_COMPLETE =
		new EventType("FinalDocumentComplete");

	static final EventType EVENT_NAVIGATION_CANCELLED =
		new EventType("NavigationCancelled");

	static final EventType EVENT_NAVIGATION_TIMED_OUT =
		new EventType("NavigationTimedOut");

	static final EventType EVENT_NAVIGATION_MOVED_TO_NEW_WINDOW =
		new EventType("NavigationMovedToNewWindow");

	static final EventType EVENT_ASYNCHRONOUS_NAVIGATION =
		new EventType("AsynchronousNavigation");




	/**
	 * The listeners are attached before reset, and reset can block for up to 30 seconds waiting
	 * for ready state COMPLETE, throwing if it is not reached.
	 */
	public MicrosoftWebBrowserControlSynchronizer(
		AnyThreadWebBrowser browser)
	{
		m_browser = browser;
        m_elapsedTimeCheckerExecutor = Executors.newSingleThreadExecutor();
		m_elapsedTimeChecker = null;
		addListeners();
		reset();
	}


	public void addListeners()
	{
		m_locationListener = new LocationListener()
		{
			public void changing(LocationEvent locationEvent)
			{
				// A monitored navigation is one with a latch set that has not yet finished; any
				// other location change is treated as asynchronous.
				if (m_busyLatch != null && !isWebBrowserControlFinished())
				{
					try
					{
						webBrowserControlEventOccured(EVENT_BEFORE_NAVIGATE);

						NavigationOptions navigationOptions =
							getNavigationOptions();
						final AnyThreadWebBrowser newBrowser =
							navigationOptions.browserToNavigateIn;

						// Redirects only when the options name a browser other than this one. This
						// relies on the event being a LocationEvent2, which carries the post data
						// and headers.
						if (newBrowser != null
							&& newBrowser != getBrowser())
						{
							LocationEvent2 locationEvent2 = (LocationEvent2)locationEvent;

							// Vetoes the change in this browser, as doit does for SWT location
							// events, so that only the other browser loads the URL.
							locationEvent2.doit = false;

							final String url = locationEvent2.location;
							final String postData = locationEvent2.postData;
							final String headerString = locationEvent2.headerString;

							// Keeps only the preventNavigationUponCompletion setting from the
							// current options for the new navigation.
							final NavigationOptions newNavigationOptions =
								NavigationOptions.newNavigationOptions(
									navigationOptions.preventNavigationUponCompletion,
									null);

							// Runs on its own thread so this listener returns without waiting for
							// the other browser's navigate call. This navigation finishes only
							// after that call returns.
							Runnable startNewNavigationRunnable =
								new Runnable()
								{
									public void run()
									{
										// Start a new navigation in the new window
										newBrowser.navigate(url, postData, headerString, newNavigationOptions);

										Runnable finishThisNavigationRunnable =
											new Runnable()
											{
												public void run()
												{
													webBrowserControlEventOccured(EVENT_NAVIGATION_MOVED_TO_NEW_WINDOW);
												}
											};

										// syncExec posts the move event on the display thread, and
										// this worker thread blocks until it has been applied.
										AnyThreadWebBrowser.getSharedDisplay().syncExec(finishThisNavigationRunnable);
									}
								};


							Thread startNewNavigationThread =
								AnyThreadWebBrowser.getThread(startNewNavigationRunnable);
							startNewNavigationThread.start();


						}
					}
					catch (RuntimeException e)
					{
						e.printStackTrace();
						throw e;
					}
				}
				else
				{
					// Throws from inside the listener unless the current options allow
					// asynchronous navigation.
					webBrowserControlEventOccured(EVENT_ASYNCHRONOUS_NAVIGATION);
				}
			}


			public void changed(LocationEvent event)
			{
			}
		};

		m_progressListener = new ProgressListener()
		{
			public void completed(ProgressEvent event)
			{
				// Only a page load that completes during a monitored navigation counts as its
				// final document.
				if (m_busyLatch != null && !isWebBrowserControlFinished())
				{
					webBrowserControlEventOccured(EVENT_FINAL_DOCUMENT_COMPLETE);
				}
				else
				{
					webBrowserControlEventOccured(EVENT_ASYNCHRONOUS_NAVIGATION);
				}
			}

			public void changed(ProgressEvent event)
			{
			}
		};

		getBrowser().addLocationListener (m_locationListener);
		getBrowser().addProgressListener(m_progressListener);
	}


	private void removeListeners()
	{
		getBrowser().removeLocationListener(m_locationListener);
		getBrowser().removeProgressListener(m_progressListener);
	}


	private AnyThreadWebBrowser getBrowser()
	{
		return m_browser;
	}


	private NavigationOptions getNavigationOptions()
	{
		return m_navigationOptions;
	}


	private void setNavigationOptions(NavigationOptions options)
	{
		m_navigationOptions = options;
	}


	private boolean isWebBrowserControlFinished()
	{
		return m_webBrowserControlFinished;
	}


	private boolean beforeNavigateHasAlreadyOccurred()
	{
		return m_beforeNavigateHasAlreadyOccurred;
	}


	/**
	 * Refuses to run while a latch is still set or the timer task is still running, so a new
	 * navigation cannot start over an unfinished one. It then waits up to 30000 ms, polling every
	 * 500 ms, for ready state COMPLETE. It also clears the options, so later callbacks see no
	 * options until the next start.
	 */
	private void reset()
	{
		if (m_busyLatch != null)
		{
			throw new FetchRuntimeException(
				"Unexpected situation. Cannot reset " +
				"MicrosoftWebBrowserControlSynchronizer because busyLatch is not null.");
		}
		if (m_elapsedTimeChecker != null && !m_elapsedTimeChecker.isDone())
		{
			throw new FetchRuntimeException(
				"Unexpected situation. Cannot reset " +
				"MicrosoftWebBrowserControlSynchronizer because elapsedTimeChecker is not null.");
		}
		final String failMessage =
			"Unexpected situation. Cannot reset " +
			"MicrosoftWebBrowserControlSynchronizer because browser ready state is not "
			+ "COMPLETE.";
		final String waitMessage =
			"Waiting to reset " +
			"MicrosoftWebBrowserControlSynchronizer because browser ready state is not "
			+ "COMPLETE.";
		// Ready state 4 is COMPLETE
		waitUntilReadyStateIs(
			4,
			30000L,
			500L,
			failMessage,
			waitMessage);

		m_webBrowserControlFinished = false;
		m_beforeNavigateHasAlreadyOccurred = false;
		setNavigationOptions(null);
	}


	/**
	 * Polls the browser's ready state until it reaches the target state,
	 * throwing once maxTimeToWait milliseconds have passed.
	 */
	void waitUntilReadyStateIs(
		int targetReadyState,
		long maxTimeToWait,
		long pollingInterval,
		String failMessage,
		String waitMessage)
	{
		int readyState = m_browser.getReadyState();
		long timeStarted = System.currentTimeMillis();
		// Returns without sleeping if the state already matches. With 30000 ms and 500 ms, it
		// polls about 60 times and throws on the first check where at least 30000 ms have passed.
		while (readyState != targetReadyState)
		{
			long timeWaited = System.currentTimeMillis() - timeStarted;
			if (timeWaited >= maxTimeToWait)
			{
				String msg = failMessage
					+ " Ready state='" + readyState + "'.  "
					+ "Waited " + timeWaited + " milliseconds before aborting.";
				throw new FetchRuntimeException(msg);
			}
			else

			{
				String msg = waitMessage
					+ " Ready state='" + readyState + "'.  "
					+ "Waited " + timeWaited + " milliseconds so far....";
				s_logger.debug(msg);
				Threads.sleep(pollingInterval);
			}
			readyState = m_browser.getReadyState();
		}
	}


	private void startElapsedTimeChecker()
	{
		// The navigation this checker watches; a later one has another latch.
		final CountDownLatch busyLatch = m_busyLatch;
		Runnable runnable =
			new Runnable()
			{
				public void run()
				{
					// Options are set before this task is submitted, and must not be null.
					NavigationOptions options = getNavigationOptions();

					long beforeNavigateTimeLimit =
						options.webBrowserControlBeforeNavigateTimeLimit;

					long beforeDocumentCompleteTimeLimit =
						options.webBrowserControlDocumentCompleteTimeLimit;
					long startTime = System.currentTimeMillis();
					long timeElapsed = 0;

					// Both limits are measured from the same start time. With 10000 and 60000 ms,
					// a navigation with no BEFORE_NAVIGATE by 10000 ms times out; otherwise its
					// document must complete within 60000 ms of the start. The flags are rechecked
					// only after each sleep returns.
					while (timeElapsed < beforeNavigateTimeLimit
						&& !isWebBrowserControlFinished()
						&& !beforeNavigateHasAlreadyOccurred())
					{
						long sleepTime = beforeNavigateTimeLimit - timeElapsed;
						Threads.sleep(sleepTime);
						timeElapsed = System.currentTimeMillis() - startTime;
					}

					if (!isWebBrowserControlFinished()
						&& !beforeNavigateHasAlreadyOccurred())
					{
						navigationTimedOut(busyLatch);
					}
					else
					{
						// If the document limit is not above the time already spent, this loop is
						// skipped and an unfinished navigation times out at once.
						while (timeElapsed < beforeDocumentCompleteTimeLimit
							&& !isWebBrowserControlFinished())
						{
							long sleepTime = beforeDocumentCompleteTimeLimit - timeElapsed;
							Threads.sleep(sleepTime);
							timeElapsed = System.currentTimeMillis() - startTime;
						}

						if (!isWebBrowserControlFinished())
						{
							navigationTimedOut(busyLatch);
						}
					}
				}
			};

		// The Future is kept so browserNavigationIsComplete can cancel the task and reset can
		// check whether it is done.
		m_elapsedTimeChecker = m_elapsedTimeCheckerExecutor.submit(runnable);
	}


	private void navigationTimedOut(final CountDownLatch busyLatch)
	{
		// Handled on the display thread, as the control's events are, so a document that completed
		// meanwhile, or a later navigation, is left alone.
		getBrowser().getBrowserControlDisplay().syncExec(new Runnable()
		{
			public void run()
			{
				if (m_busyLatch == busyLatch && !isWebBrowserControlFinished())
				{
					webBrowserControlEventOccured(EVENT_NAVIGATION_TIMED_OUT);
				}
			}
		});
	}


	private void stopElapsedTimeChecker()
	{
		if (m_elapsedTimeChecker != null)
		{
			// cancel(true) interrupts the checker thread if the task is running.
			m_elapsedTimeChecker.cancel(true);
		}
	}


	private void webBrowserControlEventOccured(EventType eventType)
	{
		// Possible event types:
		//    EVENT_BEFORE_NAVIGATE
		//    EVENT_NAVIGATION_MONITORING_CANCELLED
		//    EVENT_FINAL_DOCUMENT_COMPLETE
		//    EVENT_NAVIGATION_CANCELLED
		//    EVENT_NAVIGATION_TIMED_OUT
		//    EVENT_NAVIGATION_MOVED_TO_NEW_WINDOW
		//    EVENT_ASYNCHRONOUS_NAVIGATION

		if (eventType == EVENT_ASYNCHRONOUS_NAVIGATION)
		{
			// Do nothing if the navigation being triggered is not synchronous
			// Throw an exception if the AnyThreadWebBrowser does not allow
			// asynchronous navigation.

			if (!allowBrowserAsynchronousNavigation())
			{
				String msg =
					"Asynchronous navigation is " +
					"being attempted in browser. This browser instance currently " +
					"disallows this behavior, so the navigation is being aborted.";
				throw new FetchRuntimeException(msg);
			}
		}
		else
		{
			// Every event other than asynchronous navigation requires a monitored, unfinished
			// navigation; an event arriving after completion throws.
			if (m_busyLatch == null || isWebBrowserControlFinished())
			{
				throw new FetchRuntimeException(
					"SHOULD NOT BE HERE.  webBrowserControlEventOccured(). eventType="
					+ eventType);
			}
			else
			{
				if (eventType == EVENT_BEFORE_NAVIGATE)
				{
					m_beforeNavigateHasAlreadyOccurred = true;
				}
				else if (eventType == EVENT_NAVIGATION_MOVED_TO_NEW_WINDOW)
				{
					m_beforeNavigateHasAlreadyOccurred = true;
					m_navigationStatus = STATUS_SUCCESS;
					browserNavigationIsComplete();
				}
				else if (eventType == EVENT_FINAL_DOCUMENT_COMPLETE)
				{
					m_navigationStatus = STATUS_SUCCESS;
					browserNavigationIsComplete();
				}
				else if (eventType == EVENT_NAVIGATION_CANCELLED)
				{
					// Cancelled and timed-out navigations stop the control before being marked as
					// failures.
					stopWebBrowserControl();
					m_navigationStatus = STATUS_FAILURE;
					browserNavigationIsComplete();
				}
				else if (eventType == EVENT_NAVIGATION_TIMED_OUT)
				{
					stopWebBrowserControl();
					m_navigationStatus = STATUS_FAILURE;
					browserNavigationIsComplete();
				}
				else if (eventType == EVENT_NAVIGATION_MONITORING_CANCELLED)
				{
					// Marks a failure without stopping the control.
					m_navigationStatus = STATUS_FAILURE;
					browserNavigationIsComplete();
				}
				else
				{
					throw new FetchRuntimeException(
						"Unknown event type: " + eventType);
				}
			}
		}
	}


	/**
	 * The order matters. reset needs the previous latch cleared and clears the options, so the
	 * options are stored afterwards. The timer reads those options, so it starts last.
	 */
	void startMonitoringBrowserNavigation(NavigationOptions navigationOptions)
	{
		reset();
		setNavigationOptions(navigationOptions);
		m_busyLatch = new CountDownLatch(1);
		m_navigationStatus = STATUS_NAVIGATING;
		startElapsedTimeChecker();
	}


	void cancelMonitoringBrowserNavigation(NavigationOptions navigationOptions)
	{
		webBrowserControlEventOccured(
			EVENT_NAVIGATION_MONITORING_CANCELLED);
	}


	private void browserNavigationIsComplete()
	{
		if (m_busyLatch != null && !isWebBrowserControlFinished())
		{
			// Ready state 4 is COMPLETE; a stopped or cancelled navigation may not have reached it,
			// and the next reset waits for it.
			if (m_navigationStatus == STATUS_SUCCESS && getBrowser().getReadyState() != 4)
			{
				throw new FetchRuntimeException(
					"Should not be here.");
			}

			m_webBrowserControlFinished = true;

			stopElapsedTimeChecker();
			// Cleared before the release, so the waiter's next navigation never finds it set.
			CountDownLatch busyLatch = m_busyLatch;
			m_busyLatch = null;
			busyLatch.countDown();
		}
		else
		{
			throw new FetchRuntimeException(
				"Should not be here.");
		}
	}


	void waitUntilNavigationComplete()
	{
		// The latch is read once, because browserNavigationIsComplete nulls the field before
		// counting down. A null latch means no monitored navigation is pending, and the method
		// returns at once.
		CountDownLatch busyLatch = m_busyLatch;
		if (busyLatch != null)
		{
			try
			{
				busyLatch.await();
			}
			catch (InterruptedException interruptedException)
			{
				throw new FetchRuntimeException(interruptedException);
			}
		}
	}


	void stopWebBrowserControl()
	{
		// Throws unless a monitored navigation is still unfinished.
		if (m_busyLatch != null && !isWebBrowserControlFinished())
		{
			getBrowser().stop();
		}
		else
		{
			throw new FetchRuntimeException(
				"Should not be here.");
		}
	}


	private boolean allowBrowserAsynchronousNavigation()
	{
		// Navigation options are cleared by reset, so a browser that has not navigated yet (one
		// made for a new window) has none and does not allow it.
		NavigationOptions navigationOptions = getNavigationOptions();
		return navigationOptions != null && navigationOptions.allowBrowserAsynchronousNavigation;
	}


	/**
	 * Reflects the last navigation until the next start sets the status to navigating; before any
	 * navigation the status is null, so this returns false.
	 */
	boolean isNavigationSuccessful()
	{
		return m_navigationStatus == STATUS_SUCCESS;
	}


	/**
	 * shutdownNow also stops the executor from accepting tasks, so no further navigation can be
	 * monitored afterwards.
	 */
	void dispose()
	{
        if (m_elapsedTimeCheckerExecutor != null)
        {
            // Interrupts a running elapsed-time checker.
            m_elapsedTimeCheckerExecutor.shutdownNow();
        }
		removeListeners();
	}


	private AnyThreadWebBrowser m_browser;
	private NavigationOptions m_navigationOptions;
	private volatile Status m_navigationStatus;
	/**
	 * Volatile because the display thread, the timer thread and waiting threads read and replace
	 * it; its identity tells one navigation from the next.
	 */
	private volatile CountDownLatch m_busyLatch;
	private volatile boolean m_webBrowserControlFinished;
	private volatile boolean m_beforeNavigateHasAlreadyOccurred;
    private ExecutorService m_elapsedTimeCheckerExecutor;
	private Future m_elapsedTimeChecker;
	private LocationListener m_locationListener;
	private ProgressListener m_progressListener;

}
