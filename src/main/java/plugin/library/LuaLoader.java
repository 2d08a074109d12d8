package plugin.library;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaLua;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.ansca.corona.CoronaRuntimeTask;
import com.ansca.corona.CoronaRuntimeTaskDispatcher;
import com.dotandmedia.android.sdk.AdListener;
import com.dotandmedia.android.sdk.AdView;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

import it.mediaset.gf13.CoronaApplication;

import java.util.HashMap;
import java.util.Map;

/**
 * Implements the Lua interface for a Corona plugin.
 * <p>
 * Only one instance of this class will be created by Corona for the lifetime of the application.
 * This instance will be re-used for every new Corona activity that gets created.
 */
public class LuaLoader implements JavaFunction, CoronaRuntimeListener
{

	private static final String MPT_BANNER = "rti_ga_gf_andro_ai_u";
	private static final String MPT_BANNER_TABLET = "rti_ga_gf_tandr_gs_u";
	private static final String MPT_INTERSTITIAL = "rti_ga_gf_andro_ax_u";
	private static final String MPT_INTERSTITIAL_TABLET = "rti_ga_gf_tandr_gx_u";
    private static final String MPT_SPLASHPAGE = "rti_ga_gf_andro_af_u";
    private static final String MPT_SPLASHPAGE_TABLET = "rti_ga_gf_tandr_gf_u";
	private static final String MPO = "sdk_gf_android_mraid";
	private static final String MPO_TABLET = "sdk_gf_tabandroid_mraid";
	private static final String CID = "21";
	private AdListener adListener = null;
	private CoronaRuntime	myRuntime = null;
	private String currentMpt = null;
	private String currentMpo = null;
    private boolean isTablet = false;
    
	private int screenWidth;
	private int screenHeight;
	
	// This corresponds to the event name, e.g. [Lua] event.name
	private static final String EVENT_NAME = "pluginlibraryevent";
	
	// This holds the Lua function to call back into the Lua system
	private int 			fListener;
		
	/**
	 * Creates a new Lua interface to this plugin.
	 * Note that a new LuaLoader instance will not be created for every CoronaActivity instance.
	 * That is, only one instance of this class will be created for the lifetime of the application process.
	 * This gives a plugin the option to do operations in the background while the CoronaActivity is destroyed.
	 */
	public LuaLoader() {
		// Initialize member variables.
		fListener = -1;
		
		// Set up this plugin to listen for Corona runtime events to be received by methods
		// onLoaded(), onStarted(), onSuspended(), onResumed(), and onExiting().
		CoronaEnvironment.addRuntimeListener(this);
		
		Context context = CoronaApplication.getAppContext();
		
		WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
	    Display display = wm.getDefaultDisplay();
	    Point size = new Point();
	    display.getSize(size);
	    // Measured once, when the single instance is built. screenWidth keeps the orientation and
	    // size from that moment and is never refreshed.
	    screenWidth = size.x;
	    screenHeight = size.y;
	    
        
	    DisplayMetrics metrics = new DisplayMetrics();   
    	display.getMetrics(metrics);   
	    int widthPixels = metrics.widthPixels;   
	    int heightPixels = metrics.heightPixels;   
	    float widthDpi = metrics.xdpi;   
	    float heightDpi = metrics.ydpi;   
	    float widthInches = widthPixels / widthDpi;   
	    float heightInches = heightPixels / heightDpi;   
	    // Diagonal size in inches from pixel counts and physical dpi. For example, 1080x1920 at
	    // 420 dpi gives about 2.57 x 4.57 in, a diagonal of about 5.2, so the device is a phone.
	    // 1600x2560 at 320 dpi gives 5 x 8 in, about 9.4, so it is a tablet.
	    double diagonalInches = Math.sqrt(   (widthInches * widthInches) + (heightInches * heightInches));   
	    System.out.println("ALBERTO: dimensioni in pollici "+diagonalInches);
	    // Seven inches or more selects the tablet placements (the *_TABLET constants) in every
	    // show method.
	    if (diagonalInches >= 7) {   
	    	System.out.println("ALBERTO: Il dispositivo è un tablet");
	        // a tablet   
	    	isTablet = true;
	    } else {   
	        // a mobile phone
	    	System.out.println("ALBERTO: Il dispositivo è un phone");
	    	isTablet = false;
	    }  
	}

	/**
	 * Called when this plugin is being loaded via the Lua require() function.
	 * <p>
	 * Note that this method will be called everytime a new CoronaActivity has been launched.
	 * This means that you'll need to re-initialize this plugin here.
	 * <p>
	 * Warning! This method is not called on the main thread.
	 * @param L Reference to the Lua state that the require() function was called from.
	 * @return Returns the number of values that the require() function will return.
	 *         <p>
	 *         Expected to return 1, the library that the require() function is loading.
	 */
	@Override
	public int invoke(LuaState L) {
		// Register this plugin into Lua with the following functions.
		NamedJavaFunction[] luaFunctions = new NamedJavaFunction[] {

			new InitWrapper(),
			new ShowWrapper(),
			new ShowBannerWrapper(),
			new ShowInterstitialWrapper(),
            new ShowSplashPageWrapper(),
            new RemoveAllBannerWrapper()
		};
		
		// Add this plugin to the Lua state, under the library name passed to require().
		String libName = L.toString( 1 );
		// register leaves the library table on the stack, which is the single value returned to
		// require().
		L.register(libName, luaFunctions);
		// Returns count of values that have been pushed to the Lua stack.
		return 1;
	}

	/**
	 * Called after the Corona runtime has been created and just before executing the "main.lua" file.
	 * <p>
	 * Warning! This method is not called on the main thread.
	 * @param runtime Reference to the CoronaRuntime object that has just been loaded/initialized.
	 *                Provides a LuaState object that allows the application to extend the Lua API.
	 */
	@Override
	public void onLoaded(CoronaRuntime runtime) {
		
		// Note that this method will not be called the first time a Corona activity has been launched.
		// This is because this listener cannot be added to the CoronaEnvironment until after
		// this plugin has been required-in by Lua, which occurs after the onLoaded() event.
		// However, this method will be called when a 2nd Corona activity has been created.
	}	 

	/**
	 * Called just after the Corona runtime has executed the "main.lua" file.
	 * <p>
	 * Warning! This method is not called on the main thread.
	 * @param runtime Reference to the CoronaRuntime object that has just been started.
	 */
	@Override
	public void onStarted(CoronaRuntime runtime) {
		// sendRuntimeEvent reads the Lua state from this runtime. Events raised before the first
		// onStarted cannot be delivered.
		myRuntime = runtime;
	}

	/**
	 * Called just after the Corona runtime has been suspended which pauses all rendering, audio, timers,
	 * and other Corona related operations. This can happen when another Android activity (ie: window) has
	 * been displayed, when the screen has been powered off, or when the screen lock is shown.
	 * <p>
	 * Warning! This method is not called on the main thread.
	 * @param runtime Reference to the CoronaRuntime object that has just been suspended.
	 */
	@Override
	public void onSuspended(CoronaRuntime runtime) {
	}

	/**
	 * Called just after the Corona runtime has been resumed after a suspend.
	 * <p>
	 * Warning! This method is not called on the main thread.
	 * @param runtime Reference to the CoronaRuntime object that has just been resumed.
	 */
	@Override
	public void onResumed(CoronaRuntime runtime) {
	}

	/**
	 * Called just before the Corona runtime terminates.
	 * <p>
	 * This happens when the Corona activity is being destroyed which happens when the user presses the Back button
	 * on the activity, when the native.requestExit() method is called in Lua, or when the activity's finish()
	 * method is called.  This does not mean that the application is exiting.
	 * <p>
	 * Warning! This method is not called on the main thread.
	 * @param runtime Reference to the CoronaRuntime object that is being terminated.
	 */
	@Override
	public void onExiting(CoronaRuntime runtime) {
		// Remove the Lua listener reference.
		CoronaLua.deleteRef( runtime.getLuaState(), fListener );
		// -1 marks that no Lua listener reference is held.
		fListener = -1;
	}
	
	/**
	 * Exposes init(listener) to Lua.
	 */
	private class InitWrapper implements NamedJavaFunction {
		/**
		 * Gets the name of the Lua function as it would appear in the Lua script.
		 * @return Returns the name of the custom Lua function.
		 */
		@Override
		public String getName() {
			return "init";
		}
		
		/**
		 * This method is called when the Lua function is called.
		 * <p>
		 * Warning! This method is not called on the main UI thread.
		 * @param L Reference to the Lua state.
		 *                 Needed to retrieve the Lua function's parameters and to return values back to Lua.
		 * @return Returns the number of values to be returned by the Lua function.
		 */
		@Override
		public int invoke(LuaState L) {
			return init( L );
		}
	}
	
	/**
	 * Exposes show() to Lua.
	 */
	private class ShowWrapper implements NamedJavaFunction {
		/**
		 * Gets the name of the Lua function as it would appear in the Lua script.
		 * @return Returns the name of the custom Lua function.
		 */
		@Override
		public String getName() {
			return "show";
		}
		
		/**
		 * This method is called when the Lua function is called.
		 * <p>
		 * Warning! This method is not called on the main UI thread.
		 * @param L Reference to the Lua state.
		 *                 Needed to retrieve the Lua function's parameters and to return values back to Lua.
		 * @return Returns the number of values to be returned by the Lua function.
		 */
		@Override
		public int invoke(LuaState L) {
			return show( L );
		}
	}

	/**
	 * Exposes showBanner(x, y, width, height) to Lua.
	 */
	private class ShowBannerWrapper implements NamedJavaFunction {
		/**
		 * Gets the name of the Lua function as it would appear in the Lua script.
		 * @return Returns the name of the custom Lua function.
		 */
		@Override
		public String getName() {
			return "showBanner";
		}
		
		/**
		 * This method is called when the Lua function is called.
		 * <p>
		 * Warning! This method is not called on the main UI thread.
		 * @param L Reference to the Lua state.
		 *                 Needed to retrieve the Lua function's parameters and to return values back to Lua.
		 * @return Returns the number of values to be returned by the Lua function.
		 */
		@Override
		public int invoke(LuaState L) {
			return showBanner( L );
		}
	}
	
	/**
	 * Exposes showInterstitial() to Lua.
	 */
	private class ShowInterstitialWrapper implements NamedJavaFunction {
		/**
		 * Gets the name of the Lua function as it would appear in the Lua script.
		 * @return Returns the name of the custom Lua function.
		 */
		@Override
		public String getName() {
			return "showInterstitial";
		}

		/**
		 * This method is called when the Lua function is called.
		 * <p>
		 * Warning! This method is not called on the main UI thread.
		 * @param L Reference to the Lua state.
		 *                 Needed to retrieve the Lua function's parameters and to return values back to Lua.
		 * @return Returns the number of values to be returned by the Lua function.
		 */
		@Override
		public int invoke(LuaState L) {
			return showInterstitial( L );
		}
	}
    
    /**
     * Exposes showSplashPage() to Lua.
     */
    private class ShowSplashPageWrapper implements NamedJavaFunction {
        /**
         * Gets the name of the Lua function as it would appear in the Lua script.
         * @return Returns the name of the custom Lua function.
         */
        @Override
        public String getName() {
            return "showSplashPage";
        }
        
        /**
         * This method is called when the Lua function is called.
         * <p>
         * Warning! This method is not called on the main UI thread.
         * @param L Reference to the Lua state.
         *                 Needed to retrieve the Lua function's parameters and to return values back to Lua.
         * @return Returns the number of values to be returned by the Lua function.
         */
        @Override
        public int invoke(LuaState L) {
            return showSplashPage( L );
        }
    }
	
	/**
	 * Exposes removeAllBanner() to Lua.
	 */
	private class RemoveAllBannerWrapper implements NamedJavaFunction {
		/**
		 * Gets the name of the Lua function as it would appear in the Lua script.
		 * @return Returns the name of the custom Lua function.
		 */
		@Override
		public String getName() {
			return "removeAllBanner";
		}
		
		/**
		 * This method is called when the Lua function is called.
		 * <p>
		 * Warning! This method is not called on the main UI thread.
		 * @param L Reference to the Lua state.
		 *                 Needed to retrieve the Lua function's parameters and to return values back to Lua.
		 * @return Returns the number of values to be returned by the Lua function.
		 */
		@Override
		public int invoke(LuaState L) {
			return removeAllBanner( L );
		}
	}
	
	/**
	 * Stores the optional Lua listener and creates the ad listener.
	 *
	 * Input : listener
	 */
	public int init(LuaState L) {
		// Check for an event listener function.
		// [Lua] library.init( listener )
		int listenerIndex = 1;
		// fListener is set only when argument 1 is a listener for EVENT_NAME. Otherwise it keeps
		// its previous value, -1 on first use.
		if ( CoronaLua.isListener( L, listenerIndex, EVENT_NAME ) ) {
			fListener = CoronaLua.newRef( L, listenerIndex );
		}

		// The ad listener is created here. Views created by a show call before init get a null
		// adListener.
		initAdListener();
		return 0;
	}
	
	/**
	 * Shows a 320x50 dp banner.
	 * 
	 * Input : 
	 */
	public int show(LuaState L) {
		Runnable runnable = new Runnable() {
            public void run() {
            	CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
            	if (activity != null) {
            		// Perform all your native code here. 
            		// The activity could also be used to instantiate a native view object 
            		// and to add it to the Corona view hierarchy
            		
            	
               	 	Resources r = activity.getResources();
   	                // 320 x 50 dp converted to pixels for this display. For example, density 2.0
   	                // gives 640 x 100 px, and the int cast drops any fraction.
   	                float widthPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 320f, r.getDisplayMetrics());
   	                float heightPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50f, r.getDisplayMetrics());
                    // currentMpo and currentMpt are shared by all ad views and set on the UI
                    // thread when a view is created. Listener callbacks for any view therefore
                    // report the placement of the most recently created one.
                    if (!isTablet) {
                        currentMpo = MPO;
                        currentMpt = MPT_BANNER;
                    } else {
                        currentMpo = MPO_TABLET;
                        currentMpt = MPT_BANNER_TABLET;
                    }
                    
                    System.out.println("ALBERTO: currentMpo "+currentMpo+" currentMpt "+currentMpt);
                   
   	                AdView adViewToAdd = new AdView(activity, CID, currentMpo, currentMpt);
   	        		adViewToAdd.setAdListener(adListener);
   	        		adViewToAdd.setLogLevel(AdView.LogLevel.Debug);
   	        		// Plain ViewGroup.LayoutParams carry no gravity, unlike showBanner's.
   	        		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams((int) widthPx, (int) heightPx);
   	        		adViewToAdd.setLayoutParams(params);
   	        		adViewToAdd.requestLayout();
   	        		activity.getOverlayView().addView(adViewToAdd);
   	        		adViewToAdd.update();
            	}
            }
        };
        
		// The view work is posted because invoke runs off the main thread and views must be
		// changed on the UI thread. The Lua call returns 0 before the view exists. The return
		// value of postOnUiThread is ignored, so a missing handler drops the request silently.
		postOnUiThread(runnable); 

		return 0;
	}

	/**
	 * Shows a full-width banner at the bottom, keeping the aspect ratio of the given size.
	 *
	 * Input : integer x 
	 * Input : integer y 
	 * Input : integer width 
	 * Input : integer height 
	 *
	 */
	public int showBanner(LuaState L) {
		 // get the type of the argument at index 1
        int xl = L.checkInteger(1);
        // Arguments are read here, on the Lua calling thread, before posting. A missing or
        // non-numeric argument raises the Lua error immediately, and the runnable never touches
        // the LuaState.
        int yl = L.checkInteger(2);
        int wl = L.checkInteger(3);
        int hl = L.checkInteger(4);
        // xl and yl are only logged here. Position comes from the bottom, horizontally centred
        // gravity below.
        System.out.println("ALBERTO VALORI PASSATI AL PLUGIN: "+xl+ " "+yl+" "+wl+" "+hl+" ");
        
        Runnable runnable = new Runnable() {
            public void run() {
            	CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
            	if (activity != null) {
            		// Perform all your native code here. 
            		// The activity could also be used to instantiate a native view object 
            		// and to add it to the Corona view hierarchy
   	                // Height keeps the aspect ratio of the wl x hl size passed from Lua, scaled to
   	                // the full screen width. For example, screenWidth 1080, wl 320 and hl 50 give
   	                // 1080 / 320 * 50 = 168.75, which the int cast truncates to 168 px. The division
   	                // is done in double, so a wl of 0 does not throw: it gives infinity, or NaN
   	                // when hl is also 0.
   	                float heightPx = (float) (hl*((screenWidth*1.0)/(wl*1.0)));
                    if (!isTablet) {
                        currentMpo = MPO;
                        currentMpt = MPT_BANNER;
                    } else {
                        currentMpo = MPO_TABLET;
                        currentMpt = MPT_BANNER_TABLET;
                    }
                    System.out.println("ALBERTO: currentMpo "+currentMpo+" currentMpt "+currentMpt+" widthPx "+screenWidth+ " heightPx "+(int) heightPx);
                   
                    AdView adViewToAdd = new AdView(activity, CID, currentMpo,currentMpt);
	        		adViewToAdd.setAdListener(adListener);
	        		adViewToAdd.setLogLevel(AdView.LogLevel.Debug);
	        		// FrameLayout params carry the gravity. Width is the full screen width in px,
	        		// not a dp value.
	        		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(screenWidth, (int) heightPx, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
	        		adViewToAdd.setLayoutParams(params);
	        		adViewToAdd.requestLayout();
	        		activity.getOverlayView().addView(adViewToAdd);
	        		adViewToAdd.update();
               	 }
            	}
        };
        
		postOnUiThread(runnable); 

		return 0;
	}
	
	/**
	 * Shows a full-screen interstitial.
	 * 
	 * Input : 
	 */
	public int showInterstitial(LuaState L) {
		Runnable runnable = new Runnable() {
            public void run() {
            	CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
            	if (activity != null) {
            		// Perform all your native code here. 
            		// The activity could also be used to instantiate a native view object 
            		// and to add it to the Corona view hierarchy
            		
                    if (!isTablet) {
                        currentMpo = MPO;
                        currentMpt = MPT_INTERSTITIAL;
                    } else {
                        currentMpo = MPO_TABLET;
                        currentMpt = MPT_INTERSTITIAL_TABLET;
                    }
                    System.out.println("ALBERTO: currentMpo "+currentMpo+" currentMpt "+currentMpt);
                   
   	                AdView adViewToAdd = new AdView(activity, CID, currentMpo, currentMpt);
   	        		adViewToAdd.setAdListener(adListener);
   	        		adViewToAdd.setLogLevel(AdView.LogLevel.Debug);
   	        		// Set the layout parameter for the view to be the full width and height
                   ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
   	        		adViewToAdd.setLayoutParams(params);
   	        		activity.getOverlayView().addView(adViewToAdd);
            	}
            }
        };
        
		postOnUiThread(runnable); 

		return 0;
	}
    
    /**
     * Shows a full-screen splash page.
     *
     * Input :
     */
    public int showSplashPage(LuaState L) {
        Runnable runnable = new Runnable() {
            public void run() {
                CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
                if (activity != null) {
                    // Perform all your native code here.
                    // The activity could also be used to instantiate a native view object
                    // and to add it to the Corona view hierarchy
                    
                    if (!isTablet) {
                        currentMpo = MPO;
                        currentMpt = MPT_SPLASHPAGE;
                    } else {
                        currentMpo = MPO_TABLET;
                        currentMpt = MPT_SPLASHPAGE_TABLET;
                    }
                    
                    System.out.println("ALBERTO: currentMpo "+currentMpo+" currentMpt "+currentMpt);
                    
                    AdView adViewToAdd = new AdView(activity, CID, currentMpo, currentMpt);
                    adViewToAdd.setAdListener(adListener);
                    adViewToAdd.setLogLevel(AdView.LogLevel.Debug);
                    // Full-screen placement. The view fills the overlay.
                    ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    adViewToAdd.setLayoutParams(params);
                    activity.getOverlayView().addView(adViewToAdd);
            	}
            }
        };
        
		postOnUiThread(runnable); 

		return 0;
	}
	
	/**
	 * Removes every ad view from the overlay.
	 * 
	 * Input : 
	 */
	public int removeAllBanner(LuaState L) {
		Runnable runnable = new Runnable() {
            public void run() {
                CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
                if (activity != null) {

                    int childCount = activity.getOverlayView().getChildCount();

                    // Walks backwards so that removing a child does not shift the indices still to
                    // be visited.
                    for (int i = childCount-1; i >= 0; i--) {
                         View v = activity.getOverlayView().getChildAt(i);
                         if (v instanceof AdView) {
                         	AdView adViewToInvalidate = (AdView) v;
                         	// Each ad view gets removeBanner() before it is detached from the
                         	// overlay.
                         	adViewToInvalidate.removeBanner();
                         	activity.getOverlayView().removeView(adViewToInvalidate);
                         }
                    }
                }
            }
        };
        
        postOnUiThread(runnable); 
        // This runs on the calling thread right after posting, so currentMpt is already null
        // before the posted removal loop runs.
        currentMpt = null;
		return 0;
	}
	
	/**
	 * Removes the ad view whose placement equals currentMpt and reports it to Lua as "onClose".
	 */
	private int removeBanner(final String mpt) {
		Runnable runnable = new Runnable() {
            public void run() {
            	CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
            	if (activity != null) {
                    int childCount = activity.getOverlayView().getChildCount();

                    for (int i = childCount-1; i >= 0; i--) {
                         // Same backwards walk as removeAllBanner, so removals do not skip
                         // children.
                         View v = activity.getOverlayView().getChildAt(i);
                         if (v instanceof AdView) {
                         	AdView adViewToInvalidate = (AdView) v;
                         	String bannerMpt = adViewToInvalidate.getMpt();
                         	System.out.println("ALBERTO: bannerMpt "+bannerMpt+" currentMpt "+currentMpt);
                         	// Views are matched against currentMpt, ignoring case, not against the
                         	// mpt argument. Because currentMpt is set to null after the first
                         	// match, at most one view is removed and one onClose event is sent per
                         	// run.
                         	if (currentMpt != null && bannerMpt != null && bannerMpt.equalsIgnoreCase(currentMpt)) {
	                         	adViewToInvalidate.removeBanner();
	                         	activity.getOverlayView().removeView(adViewToInvalidate);
	                         	
	                         	// Create the Lua event object.
	    	            		HashMap<String, String> eventData = new HashMap<String, String>();
	    	    				if (currentMpt != null) {
	    	    					eventData.put("mpt", currentMpt);
	    	    				}
	    	    				// Dispatch the Lua event.
	                            sendRuntimeEvent("onClose", eventData);
	                            currentMpt = null;
                         	} 
                         }
                    }
            	}
            }
		};
            
		postOnUiThread(runnable); 
		return 0;
	}
	
	/**
	 * The listener is replaced on each init call. Views created earlier keep the listener they
	 * were given.
	 */
	private void initAdListener() {
    	// Create the JavaFunction listener for add events.
		adListener = new AdListener() {
			@Override
			public void handleRequest(String url) {
	        	System.out.println("ALBERTO AdListener handleRequest: "+url);
			}

			@Override
			public boolean onAdSkippedByFreq() {
				System.out.println("ALBERTO AdListener onAdSkippedByFreq "+currentMpt);
					// Create the Lua event object.
            		HashMap<String, String> eventData = new HashMap<String, String>();
    				// The "mpt" field is left out of the event when no placement is current, for
    				// example after removeAllBanner.
    				if (currentMpt != null) {
    					eventData.put("mpt", currentMpt);
    				}
    				// Dispatch the Lua event.
                    sendRuntimeEvent("lockedByFreq", eventData);
                 return false;
			}

			@Override
			public void onAdReLoadedByRefresh() {
				System.out.println("ALBERTO AdListener onAdReLoadedByRefresh");
			}

			@Override
			public boolean onClose() {
				System.out.println("ALBERTO AdListener onClose "+currentMpt);
				if (currentMpt != null) {
					// Only full-screen ads (interstitial, splash page) are removed on close
					if(currentMpt.equalsIgnoreCase(MPT_INTERSTITIAL) || currentMpt.equalsIgnoreCase(MPT_INTERSTITIAL_TABLET) || currentMpt.equalsIgnoreCase(MPT_SPLASHPAGE) || currentMpt.equalsIgnoreCase(MPT_SPLASHPAGE_TABLET)) {
						removeBanner(currentMpt);
					}
				}
				return false;
			}

			@Override
			public void onConfigurationLoaded() {
				System.out.println("ALBERTO AdListener onConfigurationLoaded");
			}

			@Override
			public void onCreateEvent() {
				System.out.println("ALBERTO AdListener onCreateEvent");
			}

			@Override
			public boolean onExpand() {
				System.out.println("ALBERTO AdListener onExpand");
				return false;
				
			}

			@Override
			public boolean onOpen() {
				System.out.println("ALBERTO AdListener onOpen");
				return false;
			}

			@Override
			public void onOrientationProperties() {
				System.out.println("ALBERTO AdListener onOrientationProperties");
				
			}

			@Override
			public void onPlayVideo() {
				System.out.println("ALBERTO AdListener onPlayVideo");
			}

			@Override
			public boolean onResize() {
				System.out.println("ALBERTO AdListener onResize");
				return false;
			}

			@Override
			public void onNoAdv() {
				System.out.println("ALBERTO AdListener onNoAdv "+currentMpt);
				// Create the Lua event object.
        		HashMap<String, String> eventData = new HashMap<String, String>();
				if (currentMpt != null) {
					eventData.put("mpt", currentMpt);
				}
				// Dispatch the Lua event.
                sendRuntimeEvent("closedByNoAdv", eventData);
			}

			@Override
			public void onLoadError(boolean responseFlag) {
				System.out.println("ALBERTO AdListener onLoadError: "+responseFlag);
			}

			@Override
			public void onNotifySoundOn() {
				System.out.println("ALBERTO AdListener onNotifySoundOn: "+currentMpt);
				// Create the Lua event object.
        		HashMap<String, String> eventData = new HashMap<String, String>();
				if (currentMpt != null) {
					eventData.put("mpt", currentMpt);
				}
				// Dispatch the Lua event.
                sendRuntimeEvent("soundOn", eventData);
			}

			@Override
			public void onNotifySoundOff() {
				System.out.println("ALBERTO AdListener onNotifySoundOff: "+currentMpt);
				// Create the Lua event object.
        		HashMap<String, String> eventData = new HashMap<String, String>();
				if (currentMpt != null) {
					eventData.put("mpt", currentMpt);
				}
				// Dispatch the Lua event.
                sendRuntimeEvent("soundOff", eventData);
			}
        };
	}
	
	/**
	 * Synchronized only covers building and posting the task. The Lua dispatch itself runs later,
	 * outside this lock.
	 */
	public synchronized void sendRuntimeEvent(final String eventType, final Map<String, String> parameters) {
		try {
			// If onStarted has not run yet, myRuntime is null and the exception is caught below,
			// so the event is not delivered. A null Corona activity ends the same way.
			final LuaState L = myRuntime.getLuaState();
	        final CoronaRuntimeTaskDispatcher dispatcher = new CoronaRuntimeTaskDispatcher(L);
	        
	        CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
	        // The event takes two hops. It is posted to the UI thread, and from there
	        // dispatcher.send queues the task, which then touches Lua only through the runtime
	        // handed to executeUsing.
	        activity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					// The task runs on the Corona runtime thread, using the runtime passed in
					// rather than the state captured above.
					CoronaRuntimeTask task = new CoronaRuntimeTask() {
			            public void executeUsing(CoronaRuntime runtime) {
			            	try {
							      LuaState luaState = runtime.getLuaState();
							
							      //Lettura tabella Runtime
							      luaState.getGlobal("Runtime");
							
							      //Lettura metodo dispatchEvent
							      luaState.getField(-1, "dispatchEvent");
							
							      //Rileggo Runtime stesso perchè mi servirà dopo
							      luaState.pushValue(-2);
							
							      // The event table is built on top of the stack, and
							      // tableLocation keeps its absolute index while fields are added.
							      luaState.newTable();
							
							      int tableLocation   = luaState.getTop();
							
							      // Every event is named "adsEvent", and the callback kind is
							      // carried in the "type" field.
							      luaState.pushString("adsEvent");
							      luaState.setField(tableLocation, "name");
							
							      luaState.pushString(eventType);
							      luaState.setField(tableLocation, "type");
							      
							      // Parameters are written after "name" and "type", so a parameter
							      // with either key replaces that field. Every value is pushed as
							      // a Lua string.
							      if (parameters != null) {
							    	   for (Map.Entry<String, String> entry : parameters.entrySet()) {
							    		    luaState.pushString(entry.getValue());
						            	    luaState.setField(tableLocation, entry.getKey());
							    	   }
							      }
							
							      // Stack at this point: Runtime, dispatchEvent, Runtime, event
							      // table. This calls Runtime.dispatchEvent(Runtime, event) with
							      // two arguments and no results, then pops the first Runtime.
							      luaState.call(2, 0);
							      luaState.pop(1);
							    }
							    catch ( Exception ex ) {
							      ex.printStackTrace();
							    }
			            }
			        };
	        		
			        dispatcher.send(task);
				}
	        	
	        });
		}catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	private boolean postOnUiThread(Runnable runnable) {
		boolean result = false;
		if (runnable != null) {
				CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
				Handler h = activity != null ? activity.getHandler() : null;
				if (h != null) {
					// Returns false when the runnable is null, the activity is gone or it has no
					// handler. The runnable then never runs.
					result = h.post(runnable);
				}
		}
		return result;
	}
}
