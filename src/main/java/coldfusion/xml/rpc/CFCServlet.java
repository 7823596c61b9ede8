/*
 * Receives CFC and web-service HTTP requests, decides per request whether it is a plain CFC call,
 * a SOAP call or a WSDL query, and runs a matching chain of nested FusionFilter wrappers inside a
 * fresh FusionContext. Outside the standard license, two DynamicSemaphore gates cap how many CFC
 * and web-service requests run at once; a wait past the queue timeout answers 503 and bumps a
 * per-kind counter, and admin getters and setters read or resize those gates. init publishes the
 * instance through a static field, prepares a skeleton output directory, and obtains Axis and
 * Axis2 handler objects from XmlRpcService that the doAxis and doAxis2 methods pass back. Setting
 * the initialized flag last releases any thread blocked in waitTillServletInitialized.
 */
package coldfusion.xml.rpc;

import coldfusion.filter.ApplicationFilter;
import coldfusion.filter.AxisFilter;
import coldfusion.filter.BrowserDebugFilter;
import coldfusion.filter.BrowserFilter;
import coldfusion.filter.CFCFlushFilter;
import coldfusion.filter.ClientScopePersistenceFilter;
import coldfusion.filter.ComponentFilter;
import coldfusion.filter.DatasourceFilter;
import coldfusion.filter.DreamweaverDebugFilter;
import coldfusion.filter.ExceptionFilter;
import coldfusion.filter.FusionContext;
import coldfusion.filter.FusionFilter;
import coldfusion.filter.GlobalsFilter;
import coldfusion.filter.IPFilterUtils;
import coldfusion.filter.LicenseFilter;
import coldfusion.filter.MonitoringFilter;
import coldfusion.filter.NoCacheFilter;
import coldfusion.filter.PathFilter;
import coldfusion.filter.RequestMonitorFilter;
import coldfusion.license.LicenseManager;
import coldfusion.runtime.RequestLifecycleListener;
import coldfusion.runtime.ServletConfigWrapper;
import coldfusion.server.DebuggingService;
import coldfusion.server.RuntimeService;
import coldfusion.server.ServiceFactory;
import coldfusion.server.XmlRpcService;
import coldfusion.serverless.ServerlessUtil;
import coldfusion.util.DynamicSemaphore;
import coldfusion.util.RB;
import coldfusion.util.Utils;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This servlet provides CFC and web service access into ColdFusion.
 */
public final class CFCServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;
	/**
	 * Request parameter for request for WSDL (WSDL2) document.
	 */
	private static final String WSDL = "wsdl";
	/**
	 * Both query constants are compared case-insensitively against the whole query string, so
	 * "?WSDL" matches but "?wsdl&x=1" does not.
	 */
	private static final String WSDL2 = "wsdl2";

	/**
	 * Set by init to the instance being initialized; getCFCServlet returns null until init has
	 * run.
	 */
	private static CFCServlet cfcServlet;
	/**
	 * Used to limit the number of CFC requests we accept based on the license
	 * and runtime settings.
	 */
	private DynamicSemaphore cfcGate;

	/**
	 * Used to limit the number of WebService requests we accept based on the
	 * license and runtime settings.
	 */
	private DynamicSemaphore webserviceGate;

	/**
	 * Incremented only inside synchronized(this) in processTimeout and never reset in this class;
	 * reported through the Timedout getters.
	 */
	private int cfcTimeouts = 0;
	private int wsTimeouts = 0;

	/**
	 * Handles returned by XmlRpcService in init, left null when that service is absent, and passed
	 * back unchanged by the doAxis and doAxis2 methods.
	 */
	public Object cfAxisServlet;
	public Object cfAxis2Servlet;

        /**
         * Monitor guarding servletInitialized; init sets the flag and calls notifyAll while
         * holding it.
         */
        private static final Object servletInitializedMutex = new Object();

        /**
         * Volatile so the unsynchronized recheck at the end of waitTillServletInitialized sees the
         * write made in init.
         */
        private static volatile boolean servletInitialized = false;

	public static CFCServlet getCFCServlet() {
		return cfcServlet;
	}

	/**
	 * Initialize
	 */
	@Override
	public void init(ServletConfig config) throws ServletException {
            // The wrapped config goes to the superclass, so getServletConfig returns the wrapper,
            // while the Axis handlers below are initialized with the raw config.
            super.init(new ServletConfigWrapper(config));

            cfcServlet = this;

            ServletContext application = getServletConfig().getServletContext();

            // getRealPath returns null when the web application is not served from an expanded
            // directory, and init then fails with a ServletException.
            String web_inf = application.getRealPath("/WEB-INF");
            if (web_inf == null)
                throw new ServletException(RB.getString(this, "CFCServlet.NoWEBINF"));

            File dir = new File(web_inf + File.separator + "cfc-skeletons");
											  
			// In a Lambda environment the computed path is replaced by a fixed path under /tmp.
			if(ServerlessUtil.isLambdaEnv())											
				dir = new File("/tmp/cfusion/wwwroot/WEB-INF/cfc-skeletons");
			
            // Creates missing parent directories too; the resulting path is published as a context
            // attribute for other code to read.
            dir.mkdirs();
            application.setAttribute("coldfusion.xml.rpc.CFCServlet.outputdir", dir.getPath());

            XmlRpcService xmlRpcService = ServiceFactory
			            .getXmlRpcService();
            if (xmlRpcService != null) {
	            cfAxisServlet = xmlRpcService.initCFAxisServlet(config);
				cfAxis2Servlet = xmlRpcService.initCFAxis2Servlet(config);
            }
            // Under a standard license the gates stay null here, lock then returns false, and
            // every limit getter reports 0.
            if (!ServiceFactory.getLicenseService().isStandard()) {
	            RuntimeService runtime = ServiceFactory.getRuntimeService();
	            cfcGate = new DynamicSemaphore(runtime.getQueueLimit("cfc"), true);
	            webserviceGate = new DynamicSemaphore(runtime
	                            .getQueueLimit("webservice"), true);
            }


            // The flag is set after the gates and Axis handlers exist, so woken waiters see a
            // fully set-up servlet.
            synchronized(CFCServlet.servletInitializedMutex) {
                servletInitialized = true;
                CFCServlet.servletInitializedMutex.notifyAll();
            }



	}

	/**
	 * Each request gets its own context, flagged as remoting.
	 */
	private FusionContext getFusionContext(ServletRequest request,
			ServletResponse response) {
		FusionContext context = new FusionContext();
		context.setServletObjects(this, request, response);
		context.setIsRemoting(true);
		return context;

	}

	/**
	 * Makes the context current, takes a permit, then runs the chain; a queue timeout becomes a
	 * 503 response instead of an exception, and any other non-IO, non-servlet throwable is wrapped
	 * in ServletException.
	 */
	private void invoke(FusionFilter filter, FusionContext context,
			boolean isWebService) throws ServletException, IOException {
            FusionContext oldCtx = FusionContext.setCurrent(context);
            // Stays false if lock returns false, times out or is interrupted, so the finally block
            // never releases a permit that was not taken.
            boolean lockAcquired = false;
            try {
                lockAcquired = lock(isWebService);
                filter.invoke(context);
            } catch (IOException ex) {
                throw ex;
            } catch (ServletException ex) {
                throw ex;
            } catch (TimeoutException ex) {
                processTimeout(isWebService, context.getResponse());
            } catch (Throwable ex){
                throw new ServletException(ex);
            } finally {
                if (lockAcquired) {
                    if (isWebService)
                        webserviceGate.release();
                    else
                        cfcGate.release();
                }
                // Restores whatever context was current before, then signals request end on every
                // path, including timeouts and errors.
                FusionContext.setCurrent(oldCtx);
                RequestLifecycleListener.onRequestEnd(2, null);
            }


	}

	/**
	 * acquire one of the locks for either the CFC or web service requests
	 * 
	 * @return true if a permit was acquired and must be released
	 */
	private boolean lock(boolean isWebservice)
			throws InterruptedException, TimeoutException {
            // Standard license means no request limiting; returning false tells invoke there is
            // nothing to release.
            if (ServiceFactory.getLicenseService().isStandard()) {
                return false;
            }
            
            RuntimeService runtime = ServiceFactory.getRuntimeService();

		// Create the gates here if init did not.
		if (cfcGate == null || webserviceGate == null) {
			// Creates both gates lazily when init left either one null, for example when init ran
			// under a standard license.
			cfcGate = new DynamicSemaphore(runtime
					.getQueueLimit("cfc"), true);
			webserviceGate = new DynamicSemaphore(runtime
					.getQueueLimit("webservice"), true);
		}

		DynamicSemaphore gate = isWebservice ? webserviceGate : cfcGate;
		// A value of -1 means wait without limit; for example with timeoutRequests true and a
		// queue timeout of 30, tryAcquire waits up to 30 seconds and then throws TimeoutException,
		// while a timeout of 0 or less blocks in acquire.
		long timeout = -1;
		if (runtime.timeoutRequests())
			timeout = runtime.getQueueTimeout();
		if (timeout <= 0) {
			gate.acquire();
		} else {
			if (!gate.tryAcquire(timeout, TimeUnit.SECONDS))
				throw new TimeoutException();
		}
		return true;
	}

	/**
	 * Counts the timeout in the errorCount metric and the per-kind counter, then answers 503 with
	 * a localized message; an IOException from sendError is swallowed so the timeout never
	 * surfaces as an error from invoke.
	 */
	private void processTimeout(boolean isWebservice, HttpServletResponse resp) {
		ServiceFactory.getMetricsService().updateMetric("errorCount", 1);
		String msg;
		if (isWebservice) {
			synchronized (this) { wsTimeouts++; }
			msg = RB.getString(this, "CFCServet.webserviceTimeout");
		} else {
			synchronized (this) { cfcTimeouts++; }
			msg = RB.getString(this, "CFCServet.cfcTimeout");
		}
		try {
			resp.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE, msg);
		} catch (IOException ignore) {
		}
	}

	/**
	 * Forwards directly to XmlRpcService with the Axis handle, skipping the filter chain and the
	 * request gates.
	 */
	public void doAxisGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		XmlRpcService xmlRpcService =
				ServiceFactory.getXmlRpcService(true);
		xmlRpcService.doAxisGet(cfAxisServlet, req, resp);
	}

	public void doAxis2Get(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		XmlRpcService xmlRpcService =
				ServiceFactory.getXmlRpcService(true);
		xmlRpcService.doAxis2Get(cfAxis2Servlet, req, resp);
	}	

	@Override
	public void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {

            // In a Lambda environment the match is replaced, not extended: only "wsdl=" or
            // "wsdl2=" qualify there, so a bare "wsdl" falls through to the CFC chain.
            String query = Utils.getQueryString(req);
            boolean isWebService = WSDL.equalsIgnoreCase(query) || WSDL2.equalsIgnoreCase(query);
            if(ServerlessUtil.isLambdaEnv())
              isWebService = query.equalsIgnoreCase(WSDL + "=") || query.equalsIgnoreCase(WSDL2 + "=");

            FusionFilter filter;
            // A WSDL query on GET uses the WSDL chain; every other GET is treated as a CFC call.
            if (isWebService)
                filter = getWSDLFilterChain();
            else
                filter = getCFCFilterChain(req);

            FusionContext fusionContext = getFusionContext(req, resp);
            // The admin access check runs before invoke, so before the context is made current and
            // before any permit is taken.
            IPFilterUtils.checkAdminAccess(fusionContext.getRequest());
            invoke(filter, fusionContext, isWebService);

	}
	public void doAxisPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		XmlRpcService xmlRpcService =
				ServiceFactory.getXmlRpcService(true);
		xmlRpcService.doAxisPost(cfAxisServlet, req, resp);
	}
	public void doAxis2Post(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		XmlRpcService xmlRpcService =
				ServiceFactory.getXmlRpcService(true);
		xmlRpcService.doAxis2Post(cfAxis2Servlet, req, resp);
	}
	@Override
        public void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {

            /* WSDL queries and requests carrying SOAP headers are web
               service requests; all other POST requests are CFC requests.
             */
            String query = Utils.getQueryString(req);
            // A POST is a web-service call when the query is wsdl or wsdl2, a SOAPAction header is
            // present, or Content-Type contains application/soap+xml; for example
            // "application/soap+xml; charset=utf-8" qualifies.
            boolean isWebService = WSDL.equalsIgnoreCase(query)
                            || WSDL2.equalsIgnoreCase(query)
                            || req.getHeader("SOAPAction") != null
                            || (null != req.getHeader("Content-Type") && req.getHeader("Content-Type").contains("application/soap+xml"));

            // Unlike doGet, Lambda here only adds the "wsdl=" and "wsdl2=" forms to the conditions
            // above.
            if(ServerlessUtil.isLambdaEnv())
	      isWebService = isWebService || (query.equalsIgnoreCase(WSDL + "=") || query.equalsIgnoreCase(WSDL2 + "="));
				
            FusionFilter filter;
            if (isWebService) {
                // All web-service POSTs, WSDL queries included, go to the Axis chain in POST mode
                // rather than the WSDL chain.
                filter = getAxisFilterChain(AxisFilter.POST);
            } else {
                filter = getCFCFilterChain(req);
            }
            FusionContext fusionContext = getFusionContext(req, resp);
            IPFilterUtils.checkAdminAccess(fusionContext.getRequest());
            invoke(filter, fusionContext, isWebService);
        }

	/**
	 * Each chain is built inside out: the first filter constructed is innermost and the last,
	 * DatasourceFilter, is outermost and runs first; here ComponentFilter is the core, debug
	 * wrapping is picked per request, and the form scope is requested, while both web-service
	 * chains pass false.
	 */
	private FusionFilter getCFCFilterChain(ServletRequest req) {
            FusionFilter filter = new ComponentFilter(); 
            filter = new ApplicationFilter(filter, 3);
            if (RequestMonitorFilter.isFilterEnabled())
                    filter = new RequestMonitorFilter(filter);
            DebuggingService debuggingService = ServiceFactory
                            .getDebuggingService();
            if (debuggingService != null && debuggingService.isEnabled()) {
                    if (DreamweaverDebugFilter.isDreamweaver(req))
                            filter = new DreamweaverDebugFilter(filter);
                    else
                            filter = new BrowserDebugFilter(filter);
            }
            filter = new MonitoringFilter(filter, "CFC REQUEST");
            filter = new PathFilter(filter, this);
            if (LicenseManager.isSingleIP())
                    filter = new LicenseFilter(filter);
            filter = new ExceptionFilter(filter);
            filter = new ClientScopePersistenceFilter(filter);
            filter = new BrowserFilter(filter);
            filter = new NoCacheFilter(filter);
            boolean needsFormScope = true;
            filter = new GlobalsFilter(filter, needsFormScope);
            filter = new DatasourceFilter(filter);
            return filter;

	}

	/**
	 * Like the CFC chain but with AxisFilter at the core, ApplicationFilter mode 1, and no debug,
	 * BrowserFilter or NoCacheFilter layers.
	 */
	private FusionFilter getAxisFilterChain(int method) {
            FusionFilter filter = new AxisFilter(this, method);
            filter = new ApplicationFilter(filter, 1);
            if (RequestMonitorFilter.isFilterEnabled())
                    filter = new RequestMonitorFilter(filter);
            filter = new MonitoringFilter(filter, "WEB SERVICE REQUEST");
            filter = new PathFilter(filter, this);
            if (LicenseManager.isSingleIP())
                    filter = new LicenseFilter(filter);
            filter = new ExceptionFilter(filter);
            filter = new ClientScopePersistenceFilter(filter);
            boolean needsFormScope = false;
            filter = new GlobalsFilter(filter, needsFormScope);
            filter = new DatasourceFilter(filter);
            return filter;

	}

	/**
	 * The WSDL chain has no monitoring layers, uses ApplicationFilter mode 2, and adds
	 * CFCFlushFilter just inside GlobalsFilter.
	 */
	private FusionFilter getWSDLFilterChain() {
            FusionFilter filter = new AxisFilter(this, AxisFilter.GET);
            filter = new ApplicationFilter(filter, 2);
            filter = new PathFilter(filter, this);
            if (LicenseManager.isSingleIP())
                    filter = new LicenseFilter(filter);
            filter = new ExceptionFilter(filter);
            filter = new ClientScopePersistenceFilter(filter);
            filter = new CFCFlushFilter(filter);
            boolean needsFormScope = false;
            filter = new GlobalsFilter(filter, needsFormScope);
            filter = new DatasourceFilter(filter);
            return filter;

	}

	/**
	 * isDevelopment
	 * 
	 * @return boolean
	 */
	public boolean isDevelopment() {
		// True only when a debugging service exists and reports robust mode enabled.
		DebuggingService ds = ServiceFactory.getDebuggingService();
		if (ds != null)
			return ds.isRobustEnabled();
		else
			return false;
	}

	/**
	 * getServletInfo
	 * 
	 * @return java.lang.String
	 */
	@Override
	public String getServletInfo() {
		return "CFC";
	}

	// CFC REQUEST LIMITS //

	protected void setCFCRequestLimit(int permits) {
		// Ignored while the gate is null, so a limit set under a standard license, or before a
		// gate exists, is not kept.
		if (cfcGate != null)
			cfcGate.setLimit(permits);
	}

	public int getCFCRequestLimit() {
		if (cfcGate == null)
			return 0;
		return cfcGate.getLimit();
	}

	public int getCFCRequestsQueued() {
		if (cfcGate == null)
			return 0;
		return cfcGate.getQueueLength();
	}

	public int getCFCRequestsRunning() {
		if (cfcGate == null)
			return 0;
		// Running equals limit minus free permits; for example a limit of 10 with 7 permits
		// available reports 3 running.
		return cfcGate.getLimit() - cfcGate.availablePermits();
	}

	public int getCFCRequestsTimedout() {
		if (cfcGate == null)
			return 0;
		// Reports 0 while the gate is null, even if the counter is nonzero.
		return cfcTimeouts;
	}

	// WEBSERVICE REQUEST LIMITS

	protected void setWebServiceRequestLimit(int permits) {
		// Same null-gate rule as setCFCRequestLimit, applied to the web-service gate.
		if (webserviceGate != null)
			webserviceGate.setLimit(permits);
	}

	public int getWebServiceRequestLimit() {
		if (webserviceGate == null)
			return 0;
		return webserviceGate.getLimit();
	}

	public int getWebServiceRequestsQueued() {
		if (webserviceGate == null)
			return 0;
		return webserviceGate.getQueueLength();
	}

	public int getWebServiceRequestsRunning() {
		if (webserviceGate == null)
			return 0;
		// Same limit-minus-available calculation as getCFCRequestsRunning, applied to the
		// web-service gate.
		return webserviceGate.getLimit() - webserviceGate.availablePermits();
	}

	public int getWebServiceRequestsTimedout() {
		if (webserviceGate == null)
			return 0;
		return wsTimeouts;
	}

	/**
	 * Checked exception thrown only by lock and caught only in invoke, where it triggers
	 * processTimeout.
	 */
	private class TimeoutException extends Exception {
		private static final long serialVersionUID = 1L;
	}

        /**
         * Blocks the caller until init has set servletInitialized; if the thread is interrupted it
         * restores the interrupt status and returns even though the servlet may still be
         * uninitialized.
         */
        public static void waitTillServletInitialized() {
            synchronized(CFCServlet.servletInitializedMutex) {
                // Testing the flag while holding the monitor means a notifyAll from init cannot
                // slip in between the check and wait.
                if (!servletInitialized) {
                    try {
                        CFCServlet.servletInitializedMutex.wait();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
            }
            // the servlet may still be uninitialized after waking up; wait again
            if (!servletInitialized) { waitTillServletInitialized(); }
        }
}
