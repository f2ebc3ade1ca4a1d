/*
 * Owns one priority queue shared by four NetworkDispatcher threads, along with the cache store,
 * network layer and delivery they all use. start() replaces any running dispatchers with fresh
 * ones, and stop() asks each one to quit.
 */
package app.net;

import android.os.Handler;
import android.os.Looper;

import e.a.a.b;
import e.a.a.c_2;
import e.a.a.d_2;
import e.a.a.h_2;
import e.a.a.k;

import java.util.concurrent.PriorityBlockingQueue;

public class RequestQueue
{
	/**
	 * 50 * 1024 * 1024 bytes, that is 52,428,800.
	 */
	public static final int DEFAULT_MAX_CACHE_SIZE = 50 * 1024 * 1024; // 默认缓存50MB

	private static final int DEFAULT_NETWORK_THREAD_POOL_SIZE = 4;

	// 任务队列
	private final PriorityBlockingQueue<h_2<?>> priorityQueue = new PriorityBlockingQueue<h_2<?>>();
	// 网络调度线程
	private NetworkDispatcher[] dispatchers;

	// 包装任务结果，即使是数据返回的结果，也要封装成一个Task来返回，
	// 已达到UI线程和数据处理线程的切换目的。
	private final k delivery;

	// 缓存存储层
	private final b cache;
	// 网络访问层
	private final d_2 network;

	public RequestQueue(b cache, d_2 network)
	{
		// The default delivery is built on a Handler for the main looper.
		this(cache, network, new c_2(new Handler(Looper.getMainLooper())));
	}

	public RequestQueue(b cache, d_2 network, k delivery)
	{
		this.cache = cache;
		this.network = network;
		this.delivery = delivery;
		dispatchers = new NetworkDispatcher[DEFAULT_NETWORK_THREAD_POOL_SIZE];
	}

	/**
	 * stop() runs first so old threads are asked to quit before their slots are overwritten, and
	 * all four dispatchers are built before any starts.
	 */
	public void start()
	{
		stop(); // 停止已有的线程
		for (int i = 0; i < dispatchers.length; i++)
		{
			NetworkDispatcher networkDispatcher = new NetworkDispatcher(priorityQueue,
					network, cache, delivery);
			dispatchers[i] = networkDispatcher;
		}
		for (int i = 0; i < dispatchers.length; i++)
		{
			dispatchers[i].start();
		}
	}

	/**
	 * Only signals the threads and does not wait for them to end.
	 */
	public void stop()
	{
		for (int i = 0; i < dispatchers.length; i++)
		{
			// Slots stay null until the first start.
			if (dispatchers[i] != null)
			{
				dispatchers[i].quit();
			}
		}
	}

}
