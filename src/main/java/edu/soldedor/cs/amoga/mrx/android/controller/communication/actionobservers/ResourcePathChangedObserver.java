/*
 * Applies map-source, tile-cache and resource-source changes carried in the parameters of init
 * actions (type "I"). "ms" sets a new map source, or restores the bundled default when its value
 * is "def". "mr" equal to "1" clears the tile cache. "rs" sets the resource server, or rebuilds
 * the default one from app resources. Each new source is persisted and then pushed to
 * DownloadManager or, when it exists, GameActivity.
 */
package edu.soldedor.cs.amoga.mrx.android.controller.communication.actionobservers;

import android.content.Context;

import edu.soldedor.cs.amoga.mrx.android.MrXApplication;
import edu.soldedor.cs.amoga.mrx.android.R;
import edu.soldedor.cs.amoga.mrx.android.controller.PersistedData;
import edu.soldedor.cs.amoga.mrx.android.controller.communication.ActionParserObserver;
import edu.soldedor.cs.amoga.mrx.android.controller.communication.DownloadManager;
import edu.soldedor.cs.amoga.mrx.android.helpers.SyGoLog;
import edu.soldedor.cs.amoga.mrx.android.helpers.Utils;
import edu.soldedor.cs.amoga.mrx.android.model.actions.Action;
import edu.soldedor.cs.amoga.mrx.android.model.setupobjects.ServerSettings;
import edu.soldedor.cs.amoga.mrx.android.ui.activities.GameActivity;

import java.io.File;

import org.andnav.osm.tileprovider.constants.OpenStreetMapTileProviderConstants;
import org.andnav.osm.views.util.OpenStreetMapRendererInfo;

/**
 * this class will be called for changed
 * ressourcesources in initiation action of the game
 * it will reset to default values if requested
 */
public class ResourcePathChangedObserver implements ActionParserObserver {
	private static final String TAG = "MrX " + ResourcePathChangedObserver.class.getSimpleName();
	
	
	/**
	 * Keys in the init action's parameter map and the values that trigger them; all matches are
	 * exact and case-sensitive.
	 */
	private static final String INIT_ACTION_MAP_SOURCE = "ms";
	private static final String INIT_ACTION_MAP_SOURCE_DEFAULT = "def";
	private static final String INIT_ACTION_MAP_CACHE_CLEAR = "mr";
	private static final String INIT_ACTION_MAP_CACHE_CLEAR_DO_CLEAR = "1";
	private static final String INIT_ACTION_RESOURCE_SOURCE = "rs";
	private static final String INIT_ACTION_RESOURCE_SOURCE_DEFAULT = "def";
	
	private static final String INIT_ACTION_ID = "I";
	
	@Override
	public void actionProcessingStarted() {
		
	}

	/**
	 * The three checks are independent and run in this order. For example, {"ms":"def","mr":"1"}
	 * restores the map source and then clears the cache. When GameActivity exists the cache is
	 * cleared twice, because setNewMapSource already clears it.
	 */
	@Override
	public void parsedAction(Action action) {
		if(!isInitAction(action)){
			return;
		}
		
		if(shouldChangeMapSource(action)){
			if(shouldResetMapSource(action)){
				restoreMapSource();
			}else{
				// Any value other than "def" is passed on unchanged as the map URL.
				setNewMapSource(action.getParameters().get(INIT_ACTION_MAP_SOURCE));
			}
		}
		
		if(shouldClearMapCache(action)){
			clearMapCache();
		}
		
		if(shouldChangeResourceSource(action)){
			if(shouldResetResourceSource(action)){
				restoreResourceSource();
			}else{
				setNewResourceSource(action.getParameters().get(INIT_ACTION_RESOURCE_SOURCE));
			}
		}
	}
	
	private boolean isInitAction(Action action) {
		return action.getType() != null && action.getType().equals(INIT_ACTION_ID);
	}

	private boolean shouldChangeMapSource(Action action) {
		return hasParameter(INIT_ACTION_MAP_SOURCE, action);
	}
	
	private boolean shouldResetMapSource(Action action){
		return hasParameter(INIT_ACTION_MAP_SOURCE, action) ? action.getParameters().
				get(INIT_ACTION_MAP_SOURCE).equals(INIT_ACTION_MAP_SOURCE_DEFAULT): false;
	}
	
	private boolean shouldClearMapCache(Action action){
		return hasParameter(INIT_ACTION_MAP_CACHE_CLEAR, action) ? action.getParameters()
				.get(INIT_ACTION_MAP_CACHE_CLEAR).equals(INIT_ACTION_MAP_CACHE_CLEAR_DO_CLEAR):
					false;
	}
	
	private boolean shouldChangeResourceSource(Action action){
		return hasParameter(INIT_ACTION_RESOURCE_SOURCE, action);
	}
	
	private boolean shouldResetResourceSource(Action action){
		return hasParameter(INIT_ACTION_RESOURCE_SOURCE, action) ? action.getParameters().
				get(INIT_ACTION_RESOURCE_SOURCE).equals(INIT_ACTION_RESOURCE_SOURCE_DEFAULT)
				: false;
	}

	/**
	 * Only the presence of the key is checked, not its value.
	 */
	private boolean hasParameter(String key, Action action) {
		return action.getParameters() != null && action.getParameters().containsKey(key);
	}

	@Override
	public void actionProcessingDone() {
		
	}
	
	private void restoreResourceSource(){
		Context baseContext = MrXApplication.getInstance().getBaseContext();
		
		// The three parts are joined with no separator added: url "u", path "/g" and static path
		// "/r" give "u/g/r".
		String url = PersistedData.getInstance().getServerURLfromXML(baseContext);
		String path = baseContext.getString(R.string.server_path);
		String downloadPath = baseContext.getString(R.string.server_static_path);
		
		String serverUrl = url + path + downloadPath;
		
		setNewResourceSource(serverUrl);
	}
	
	private void setNewResourceSource(final String serverURL){
		ServerSettings settings = new ServerSettings();
		settings.setResourceServer(serverURL);
		
		// Persisted first, then pushed to DownloadManager so later downloads use the new base.
		PersistedData.getInstance().persistServerSettings(settings);
		
		DownloadManager.getInstance().changeServerURL(serverURL);
	}
	
	/**
	 * The default comes from the map_server_url string resource.
	 */
	private void restoreMapSource(){
		Context baseContext = MrXApplication.getInstance().getBaseContext();
		String mapUrl = baseContext.getString(R.string.map_server_url);
		
		setNewMapSource(mapUrl);
	}
	
	/**
	 * Without a GameActivity instance the new source is only persisted, and the cache is not
	 * cleared.
	 */
	private void setNewMapSource(final String serverURL){
		ServerSettings settings = new ServerSettings();
		settings.setMapServer(serverURL);
		
		PersistedData.getInstance().persistServerSettings(settings);
		
		GameActivity map = GameActivity.getInstance();
		if(map != null){
			map.setMapSource(serverURL);
			
			clearMapCache();
		}
	}
	
	private void clearMapCache(){
		// The tile directory of the MRXRENDER renderer sits under the tile base path.
		String basePath = OpenStreetMapTileProviderConstants.TILE_PATH_BASE.getAbsolutePath();
		String rendererPath = OpenStreetMapRendererInfo.MRXRENDER.name();
		
		// tile cache directory of the MrX renderer
		File cacheDir = new File(basePath, rendererPath);
		// A failed delete is only logged; the rest of the method still runs.
		if(!Utils.deleteDirectory(cacheDir)){
			SyGoLog.w(TAG, "Was not able to clear map cache");
		}
		
		GameActivity map = GameActivity.getInstance();
		if(map != null){
			map.clearMapCache();
		}
		
		// The clear time is recorded even if the directory could not be deleted.
		PersistedData.getInstance().setLastMapCacheClear(Utils.getServerTime());
	}
}
