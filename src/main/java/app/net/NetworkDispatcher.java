/*
 * A worker thread that loops over a shared blocking queue of requests. It logs each request, then
 * tries the bitmap memory cache and the cache store, and otherwise sends the request through the
 * network layer under a 30-second timer. A 200 or 201 result is written back to the cache store,
 * and results and errors are handed to delivery. quit() sets a volatile flag and interrupts the
 * thread, and the loop ends only when take() is interrupted while that flag is set.
 */
package app.net;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.net.TrafficStats;
import android.os.Build;
import android.util.Log;

import app.util.AppUtils;
import app.util.NetworkUtils;

import e.a.a.b;
import e.a.a.d_2;
import e.a.a.f_2;
import e.a.a.h_2;
import e.a.a.j;
import e.a.a.k;
import e.a.a.o;
import e.a.a.p;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;

public class NetworkDispatcher extends Thread
{

	private final BlockingQueue<h_2<?>> queue;
	private final d_2 network;
	private final b cache;
	/**
	 * Volatile so that run() sees the write made by quit() on another thread once the interrupt
	 * wakes it.
	 */
	private volatile boolean quit = false;
	private final k delivery;
	/**
	 * A new Timer is made for each network call and cancelled right after it, so each Timer thread
	 * lives for one request.
	 */
	private Timer timer;
	private TimeoutTask timeoutTask;

	public NetworkDispatcher(BlockingQueue<h_2<?>> queue, d_2 network, b cache,
			k delivery)
	{
		this.queue = queue;
		this.network = network;
		this.cache = cache;
		this.delivery = delivery;
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private void tagTraffic(h_2<?> request)
	{
		// TrafficStats.setThreadStatsTag exists from API 14 on, so older devices skip tagging.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			TrafficStats.setThreadStatsTag(request.t());
		}
	}

	private void deliverError(h_2<?> request, o error)
	{
		// The error passes through the request's b() before delivery, while the other error paths
		// deliver an o directly.
		delivery.a(request, request.b(error));
	}

	public void quit()
	{
		quit = true;
		interrupt();
	}

	@Override
	public void run()
	{
		// 修改线程优先级
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

		// 初始化本地缓存层
		cache.a();


		while (true)
		{
			// These are reset on every pass so the catch blocks and the cache write never see
			// values left from the previous request.
			String cacheKey = null;
			boolean canCache = false;
			h_2<?> request = null;
			try
			{
				// 读取队列头，如果队列为空，线程被阻塞
				request = queue.take();

				try
				{
					// 已经被取消
					if (request.x())
					{
						request.b("network-discard-cancelled");
						continue;
					}

				/** 调试数据 */


					Log.d("NetworkDispatcher",
							"== Request Start ===============================");
					Log.d("NetworkDispatcher", String.format("URI    : %s", request.u()));
					Log.d("NetworkDispatcher",
							String.format("Method : %s", AppUtils.getStringRes(request.i())));
					// a() may be null, so the body is logged only when present, decoded as UTF-8.
					if (request.a() != null)
						Log.d("NetworkDispatcher",
								String.format("Data   : %s", new String(request.a(), "utf-8")));
					else
						Log.d("NetworkDispatcher", "Data   : null");
					Log.d("NetworkDispatcher",
							"== Request End ===============================");
				/** 调试数据 */

					// 从本地缓存中尝试获取数据
					canCache = request.v();
					cacheKey = request.g();
					if (canCache && cacheKey != null)
					{
						// When q() returns 1, the bitmap memory cache is tried before the cache
						// store.
						if (request.q() == 1)
						{
							Bitmap cachedBitmap = BitmapMemoryCache.getBitmap(cacheKey);

							if (cachedBitmap != null)
							{
								Response response = new Response(200, null, null,
										cachedBitmap);

								return;
							}
						}

						// A hit in the cache store is wrapped as a 200 Response, marked cached and
						// delivered without touching the network.
						b.a entry = cache.a(cacheKey);
						Response response = null;
						if (entry != null)
							response = new Response(200, null, null, entry.a);

						// 本地缓存数据有效
						if (response != null)
						{
							response.cached = true;
							request.z();

							delivery.a(request, j.a(response, null));


							continue;
						}

					}

					// With no connection the request fails at once with a No Connection error, and
					// no timer is started.
					if (!NetworkUtils.isNetworkConnected())
					{

						delivery.a(request, new o("No Connection"));
					} else
					{


						// 无法从本地缓存中获取数据，请求网络接口
						tagTraffic(request);

						// 超时计时器
						timer = new Timer();
						timeoutTask = new TimeoutTask();
						timeoutTask.request = request;
						timeoutTask.listener = delivery;
						// 30 * 1000 ms is 30 seconds; if the network call is still running then,
						// the task calls a(true) on the request.
						timer.schedule(timeoutTask, 30 * 1000);
						f_2 networkResponse;
						try
						{
							networkResponse = network.a(request);
						} finally
						{
							// Cleared before cancel, so a task that runs afterwards returns without
							// marking the request. A failed call stops its timer too.
							timeoutTask.request = null;
							timer.cancel();
						}

						// 请求超时
						if (request.y())
						{
							delivery.a(request, new o("read data timeout"));
							continue;
						}

						// When d on the result and w() on the request are both true, nothing is
						// parsed or delivered.
						if (networkResponse.d && request.w())
							continue;


						j response = request.a(networkResponse);


						// 写入本地缓存
						if ((networkResponse.a == 200 ||
								networkResponse.a == 201) && canCache && cacheKey != null)
						{
							b.a cacheEntry = new b.a();
							cacheEntry.a = networkResponse.b;
							cacheEntry.f = networkResponse.c;
							cacheEntry.e = Long.MAX_VALUE;
							cacheEntry.d = cacheEntry.e;
							cache.a(cacheKey, cacheEntry);
						}

						request.z();
						delivery.a(request, response);

					}
				} catch (o e)
				{
					e.printStackTrace();
					deliverError(request, e);
				} catch (Exception e)
				{
					e.printStackTrace();
					p.a(e, "Unhandled exception %s", e.toString());
					delivery.a(request, new o(e));
				} catch (OutOfMemoryError e)
				{
					delivery.a(request, new o(e));
				}
			} catch (InterruptedException e)
			{
				// 结束当前任务
				if (quit)
				{
					return;
				}
			}
		}
	}


	/**
	 * Runs on the Timer's own thread, not on the dispatcher thread.
	 */
	private class TimeoutTask extends TimerTask
	{
		public h_2<?> request = null;
		public k listener;

		@Override
		public void run()
		{
			// Reading request once into a local means a clear from the dispatcher's finally block
			// cannot slip in between the null check and the call.
			h_2<?> r = request;
			if (r == null)
				return;

			// 标记请求超时
			r.a(true);
		}
	}
}
