/*
 * Coordinates navigation of a browser between threads using three pieces of state: whether a
 * navigation is in progress, whether new navigations are blocked, and how many navigations have
 * finished. lockForNavigation and unlockForNavigation bracket each navigation and throw rather
 * than wait when the state is wrong. The wait methods block on one condition that every state
 * change signals. All changes and waits hold m_statusLock, while the plain query methods read the
 * atomics without taking it.
 */
package com.eldatra.webbrowser.browser;

import com.eldatra.common.error.FetchRuntimeException;

import edu.emory.mathcs.backport.java.util.concurrent.atomic.AtomicBoolean;
import edu.emory.mathcs.backport.java.util.concurrent.atomic.AtomicInteger;
import edu.emory.mathcs.backport.java.util.concurrent.locks.Condition;
import edu.emory.mathcs.backport.java.util.concurrent.locks.ReentrantLock;

public class BrowserLock
{

	public BrowserLock()
	{
		m_navigating = new AtomicBoolean(false);
		m_preventNavigation = new AtomicBoolean(false);

		m_statusLock = new ReentrantLock();
		m_statusChangedCondition = m_statusLock.newCondition();
	}

	int getNavigationCount()
	{
		return m_navigationCount.get();
	}

	boolean isNavigating()
	{
		return m_navigating.get();
	}

	boolean isNotNavigating()
	{
		return !isNavigating();
	}

	boolean isPreventNavigation()
	{
		return m_preventNavigation.get();
	}

	boolean isAllowNavigation()
	{
		return !isPreventNavigation();
	}

	/**
	 * Blocks only when a navigation is running and the flag would change. Because
	 * lockForNavigation refuses while prevention is on, a running navigation always has it off. So
	 * asking to turn it on waits until unlockForNavigation, while asking to turn it off returns at
	 * once.
	 */
	void setPreventNavigation(boolean prevent)
	{
		m_statusLock.lock();

		try
		{
			// A loop rather than an if, because signalAll wakes this thread for any state change,
			// and the condition must be rechecked each time.
			while (isNavigating() && m_preventNavigation.get() != prevent)
			{
				try
				{
					m_statusChangedCondition.await();
				}
				catch (InterruptedException interruptedException)
				{
					throw new FetchRuntimeException(interruptedException);
				}
			}

			m_preventNavigation.set(prevent);
			m_statusChangedCondition.signalAll();
		}
		finally
		{
			m_statusLock.unlock();
		}
	}

	/**
	 * Fails fast instead of waiting, so callers that need to wait first call
	 * waitUntilNotNavigatingAndIsAllowNavigation.
	 */
	void lockForNavigation(NavigationOptions navigationOptions)
	{
		m_statusLock.lock();

		try
		{
			if (isPreventNavigation()) throw new FetchRuntimeException(
					"Cannot lock for navigation because navigation is currently not allowed.");
			if (isNavigating()) throw new FetchRuntimeException(
					"Cannot lock for navigation because navigation is currently in progress.");

			m_navigating.set(true);
			m_statusChangedCondition.signalAll();
		}
		finally
		{
			m_statusLock.unlock();
		}
	}

	void unlockForNavigation(NavigationOptions navigationOptions)
	{
		// Must follow a successful lockForNavigation on this object; during that navigation
		// prevention stays off.
		if (isNotNavigating() || isPreventNavigation())
			throw new FetchRuntimeException("Should not be here.");

		m_statusLock.lock();

		try
		{
			boolean prevent = false;

			// A navigation handed to another browser never leaves this one blocked. Otherwise the
			// options decide. For example, preventNavigationUponCompletion set with no other
			// browser makes the next lockForNavigation throw until setPreventNavigation(false).
			if (navigationOptions.browserToNavigateIn != null)
				prevent = false;
			else
				prevent = navigationOptions.preventNavigationUponCompletion;

			// The count, the flag and the navigating state all change under the lock before one
			// signalAll, so no waiter sees a half-updated state.
			m_navigationCount.incrementAndGet();
			m_preventNavigation.set(prevent);
			m_navigating.set(false);
			m_statusChangedCondition.signalAll();
		}
		finally
		{
			m_statusLock.unlock();
		}
	}

	public boolean isNotNavigatingAndIsPreventNavigation()
	{
		return isNotNavigating() && isPreventNavigation();
	}

	public boolean isNotNavigatingAndIsAllowNavigation()
	{
		return isNotNavigating() && isAllowNavigation();
	}

	/**
	 * Returns at once if the count already reached the target. With the count at 2, an
	 * expectedCount of 3 waits for exactly one more unlockForNavigation.
	 */
	public void waitUntilNavigationCountReaches(int expectedCount)
	{
		m_statusLock.lock();

		try
		{
			while (getNavigationCount() < expectedCount)
			{
				try
				{
					m_statusChangedCondition.await();
				}
				catch (InterruptedException interruptedException)
				{
					throw new FetchRuntimeException(interruptedException);
				}
			}
		}
		finally
		{
			m_statusLock.unlock();
		}
	}

	public void waitUntilNotNavigating()
	{
		m_statusLock.lock();

		try
		{
			while (isNavigating())
			{
				try
				{
					m_statusChangedCondition.await();
				}
				catch (InterruptedException interruptedException)
				{
					throw new FetchRuntimeException(interruptedException);
				}
			}
		}
		finally
		{
			m_statusLock.unlock();
		}
	}

	public void waitUntilNotNavigatingAndIsPreventNavigation()
	{
		m_statusLock.lock();

		try
		{
			while (!isNotNavigatingAndIsPreventNavigation())
			{
				try
				{
					m_statusChangedCondition.await();
				}
				catch (InterruptedException interruptedException)
				{
					throw new FetchRuntimeException(interruptedException);
				}
			}
		}
		finally
		{
			m_statusLock.unlock();
		}
	}

	public void waitUntilNotNavigatingAndIsAllowNavigation()
	{
		m_statusLock.lock();

		try
		{
			while (!isNotNavigatingAndIsAllowNavigation())
			{
				try
				{
					m_statusChangedCondition.await();
				}
				catch (InterruptedException interruptedException)
				{
					throw new FetchRuntimeException(interruptedException);
				}
			}
		}
		finally
		{
			m_statusLock.unlock();
		}
	}

	private AtomicBoolean m_navigating;
	private AtomicBoolean m_preventNavigation;
	/**
	 * Only grows, by one per unlockForNavigation.
	 */
	private AtomicInteger m_navigationCount = new AtomicInteger(0);

	private ReentrantLock m_statusLock;
	private Condition m_statusChangedCondition;

}
