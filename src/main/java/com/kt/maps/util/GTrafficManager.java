/*
 * Fetches per-link traffic state from a traffic service by HTTP POST and keeps the results in two
 * caches keyed by link id, guarded by a shared lock object. The cached lookups copy the general
 * cache under the lock, answer hits from that copy and request only the missing links.
 * updateTrafficState requests every link. Responses are parsed into maps with linkid, value,
 * source and speed, merged into both caches, and asynchronous results are posted to the main
 * thread. The URL and bearer token depend on whether the provider target is B2B.
 */
package com.kt.maps.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;

import com.kt.maps.GMap;
import com.kt.maps.GMapShared;
import com.kt.maps.internal.network.GNetworkProvider;
import com.kt.maps.internal.network.GNetworkTask;
import com.kt.maps.internal.network.GNetworkTaskListener;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class GTrafficManager {
    /**
     * toString builds the JSON body by hand and relies on ArrayList's toString for the ids. For
     * example, type "x" with links [1, 2] gives {"type":"x", "links":[1, 2]}.
     */
    class GTrafficRequstBody implements Serializable {
        String type;
        ArrayList<Integer> links;

        @Override
        public String toString() {
            return "{\"type\":\"" + type + "\", \"links\":" + this.links + "}";
        }
    }

    private GMap gMap;
    private Context context;
    private final String baseUrl = "https://traffic.example/";
    private final int TIS_SESSION_TIMEOUT = 5;
    private GNetworkProvider tisProvider;
    /**
     * Link id to parsed link map; lookups read it, and deleteCachedLinks rebuilds it.
     */
    private Map<Integer, Map> cachedLinks;
    /**
     * Within this class it only gains request results, and deleteCachedLinks copies it back into
     * cachedLinks.
     */
    private Map<Integer, Map> routeCachedLinks;
    private String typeString;
    private GMapShared.GNetworkLayerListener listener;
    private final GMapShared.PROVIDER_TYPE type;

    /**
     * Monitor guarding both caches; it is passed in by the sharing constructors so managers that
     * share maps also share one lock.
     */
    public Object lock;

    /**
     * Creates its own lock and empty caches. The provider target is read once here and fixes the
     * URL and header rule for every later request.
     */
    public GTrafficManager(GMap.GTrafficStateRequestType type) {
        lock = new Object();
        this.type = GMapShared.getProviderTarget();
        this.cachedLinks = new HashMap<Integer, Map>();
        this.routeCachedLinks = new HashMap<Integer, Map>();
        this.typeString = type.getValue();
        this.tisProvider = new GNetworkProvider();
    }

    @Deprecated
    public GTrafficManager(GMap.GTrafficStateRequestType type, Map<Integer, Map> cachedLinks, Object lock) {
        this.lock = lock;
        this.type = GMapShared.getProviderTarget();
        this.cachedLinks = cachedLinks;
        this.routeCachedLinks = new HashMap<Integer, Map>();
        this.typeString = type.getValue();
        this.tisProvider = new GNetworkProvider();
    }

    /**
     * Holds all three arguments by reference, so writes made through this object are seen by every
     * holder of the same maps.
     */
    public GTrafficManager(GMap.GTrafficStateRequestType type, Map<Integer, Map> cachedLinks, Map<Integer, Map> routeCachedLinks, Object lock) {
        this.lock = lock;
        this.type = GMapShared.getProviderTarget();
        this.cachedLinks = cachedLinks;
        this.routeCachedLinks = routeCachedLinks;
        this.typeString = type.getValue();
        this.tisProvider = new GNetworkProvider();
    }

    @Deprecated
    public void setTypeString(String typeString) {
        this.typeString = typeString;
    }

    /**
     * The stored string becomes the type field of every later request body.
     */
    public void setType(GMap.GTrafficStateRequestType type) {
        this.typeString = type.getValue();
    }

    public String getTypeString() {
        return this.typeString;
    }

    /**
     * Once a context is set, fetched results go into the caches of the manager returned by
     * GMapShared.getInstance(context) rather than this object's own fields.
     */
    public void setContext(Context context) {
        this.context = context;
    }

    public void setgMap(GMap gMap) {
        this.gMap = gMap;
    }

    public void setListener(GMapShared.GNetworkLayerListener listener) {
        this.listener = listener;
    }

    public Map<Integer, Map> getCachedLinks() {
        return this.cachedLinks;
    }

    public Map<Integer, Map> getRouteCachedLinks(){
        return this.routeCachedLinks;
    }

    /**
     * Resets cachedLinks to exactly the route cache's contents. It holds the lock so that lookups,
     * which copy under the same lock, never see the emptied map.
     */
    public void deleteCachedLinks() {
        synchronized (lock) {
            this.cachedLinks.clear();
            this.cachedLinks.putAll(this.routeCachedLinks);
        }
    }

    /**
     * The map must hold an Integer under linkid, or the cast throws ClassCastException.
     */
    public void putCachedLinks(Map map) {
        synchronized (lock) {
            this.cachedLinks.put((Integer) map.get("linkid"), map);
        }
    }

    /**
     * 캐시 여부와 관계없이 모든 링크의 트래픽 정보를 요청하고 결과를 캐시에 추가
     */
    public void updateTrafficState(ArrayList<Integer> links, GTrafficStateCallBack callBack) {
        // Filled on the network callback, then read inside the posted runnable.
        final Map resultArr = new HashMap();

        requestTrafficInfo(links, new GTrafficInfoCallBack() {
            @Override
            public void success(ArrayList<Map> result) {
                Map<Integer, Map> addLink = new HashMap();

                for (Map map : result) {
                    addLink.put((Integer) map.get("linkid"), map);
                    resultArr.put((Integer) map.get("linkid"), map);
                }
                synchronized (lock) {
                    if (context != null) {
                        // With a context, both writes target the shared manager's maps, which may
                        // be other objects than this instance's.
                        GMapShared.getInstance(context).getTrafficManager().cachedLinks.putAll(addLink);
                        GMapShared.getInstance(context).getTrafficManager().routeCachedLinks.putAll(addLink);
                    } else {
                        cachedLinks.putAll(addLink);
                        routeCachedLinks.putAll(addLink);
                    }
                }

                // Always posted, so success runs later even when this is already the main thread.
                runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        callBack.success(resultArr);
                    }
                });
            }

            @Override
            public void fail(int code) {
                Log.d("GTrafficManager", "getTrafficState onFailure");

                runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        callBack.fail(code);
                    }
                });
            }
        });
    }

    /**
     * 캐시에 없는 링크만 요청하고, 결과를 메인 스레드에서 콜백으로 전달
     */
    public void getTrafficState(ArrayList<Integer> links, GTrafficStateCallBack callBack) {
        // Example: links [1, 2, 3] with only 2 cached puts 2 in resultArr now and sends [1, 3]. On
        // success resultArr holds all three; on failure only the failure code is delivered.
        final Map resultArr = new HashMap();
        ArrayList requestArr = new ArrayList();

        Map<Integer, Map> copy = new HashMap<Integer, Map>();
        // The lock is held only while copying, and the scan and request run without it.
        synchronized (lock) {
            copy.putAll(this.cachedLinks);
        }
        for (Integer link : links) {
            if (copy.containsKey(link)) {
                Map cachedMap = copy.get(link);
                resultArr.put(link, cachedMap);
            } else {
                requestArr.add(link);
            }
        }

        // No request when every link is cached or links is empty; an empty list yields an empty
        // result map.
        if (requestArr.size() > 0) {
            requestTrafficInfo(requestArr, new GTrafficInfoCallBack() {
                @Override
                public void success(ArrayList<Map> result) {
                    Map<Integer, Map> addLink = new HashMap();

                    for (Map map : result) {
                        addLink.put((Integer) map.get("linkid"), map);
                        resultArr.put((Integer) map.get("linkid"), map);
                    }
                    synchronized (lock) {
                        if (context != null) {
                            GMapShared.getInstance(context).getTrafficManager().cachedLinks.putAll(addLink);
                            GMapShared.getInstance(context).getTrafficManager().routeCachedLinks.putAll(addLink);
                        } else {
                            cachedLinks.putAll(addLink);
                            routeCachedLinks.putAll(addLink);
                        }
                    }

                    runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            callBack.success(resultArr);
                        }
                    });
                }

                @Override
                public void fail(int code) {
                    Log.d("GTrafficManager", "getTrafficState onFailure");

                    runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            callBack.fail(code);
                        }
                    });
                }
            });
        } else {
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    callBack.success(resultArr);
                }
            });
        }
    }

    /**
     * 캐시에 없는 링크를 동기 요청하여 캐시 정보와 합친 결과를 반환
     */
    public Map getTrafficStateSync(ArrayList<Integer> links) {
        // The merged map is returned directly instead of through a callback.
        Map resultArr = new HashMap();
        //싱크요청 에서 추가 해야하는 링크 정보들 담는 배열
        ArrayList requestArr = new ArrayList();
        //기존 캐시정보
        Map<Integer, Map> copy = new HashMap<Integer, Map>();

        synchronized (lock) {
            copy.putAll(this.cachedLinks);
        }
        for (Integer link : links) {
            //새로운 링크 정보가 기존 캐시에 있나 찾는
            if (copy.containsKey(link)) {
                Map cachedMap = copy.get(link);
                resultArr.put(link, cachedMap);
            } else {
                //없으면 새로 요청 해야 하는 링크
                requestArr.add(link);
            }
        }
        // If the request fails, requestTrafficInfoSync returns an empty list, so only cache hits
        // come back and nothing is added to the caches.
        if (requestArr.size() > 0) {
            ArrayList<Map> result = requestTrafficInfoSync(requestArr);
            Map<Integer, Map> addLink = new HashMap();

            for (Map map : result) {
                //추가 해야하는 정보들
                addLink.put((Integer) map.get("linkid"), map);
                resultArr.put((Integer) map.get("linkid"), map);
            }
            // 기존 cachedLinks 에 정보 추가
            synchronized (lock) {
                if (context != null) {
                    GMapShared.getInstance(context).getTrafficManager().cachedLinks.putAll(addLink);
                    GMapShared.getInstance(context).getTrafficManager().routeCachedLinks.putAll(addLink);
                } else {
                    cachedLinks.putAll(addLink);
                    routeCachedLinks.putAll(addLink);
                }
            }
            return resultArr;
        } else {
            return resultArr;
        }
    }

    /**
     * Expects an object whose "links" array holds objects with linkid, value, source and speed,
     * and turns each into a four-key HashMap. A JSONException stops parsing but keeps earlier
     * items: if the third link lacks speed, two items are returned.
     */
    private ArrayList<Map> objectMapping(String data) {
        ArrayList<Map> result = new ArrayList<Map>();

        try {
            JSONObject json = (JSONObject) new JSONTokener(data).nextValue();
            JSONArray jsonObjectLinks = json.getJSONArray("links");
            for (int i = 0; i < jsonObjectLinks.length(); i++) {
                JSONObject jsonLinkObject = jsonObjectLinks.getJSONObject(i);

                Map item = new HashMap();
                int linkid = jsonLinkObject.getInt("linkid");
                int value = jsonLinkObject.getInt("value");
                String source = jsonLinkObject.getString("source");
                int speed = jsonLinkObject.getInt("speed");

                item.put("linkid", linkid);
                item.put("value", value);
                item.put("source", source);
                item.put("speed", speed);

                result.add(item);
            }
        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
        }

        return result;
    }

    /**
     * Sends the same body and headers as the asynchronous path, but reads the response here,
     * passing a null listener.
     */
    private ArrayList<Map> requestTrafficInfoSync(ArrayList links) {
        Map header = makeHeader();
        String body = body(links).toString();
        GNetworkTask task = makeTask(header, body, null);
        Pair<String, Integer> resp = task.getResponse();
        String result = resp.first;
        int code = resp.second;

        if ( result != null ) {
            return objectMapping(result);
        } else {
            // Only a Valid session is moved to RequireRefresh and reported, so when requests fail
            // together under the B2C token lock, only the first one notifies the listener.
            synchronized (GMapShared.getB2cTokenLock()) {
                if (GMapShared.getB2CSessionStatus() == GMapShared.B2CSessionStatus.Valid) {
                    GMapShared.setB2CSessionStatus(GMapShared.B2CSessionStatus.RequireRefresh);
                    listener.didTrafficRequestFail(gMap, code);
                }
            }
            return new ArrayList<Map>();
        }
    }

    /**
     * Parsing happens in the task listener, and the callers post the results to the main thread
     * themselves.
     */
    private void requestTrafficInfo(ArrayList links, final GTrafficInfoCallBack callBack) {
        Map header = makeHeader();
        String body = body(links).toString();

        tisProvider.execute(makeTask(header, body, new GNetworkTaskListener() {
            @Override
            public void success(String response) {
                callBack.success(objectMapping(response));
            }

            @Override
            public void fail(int code) {
                callBack.fail(code);
            }
        }));
    }

    /**
     * Unlike AndroidUtil.runOnMainThread, this always posts. Handler.post returns false when the
     * main looper cannot accept the message.
     */
    private boolean runOnMainThread(Runnable task) {
        return new Handler(Looper.getMainLooper()).post(task);
    }

    /**
     * B2B uses the fixed base URL; other targets prefix the same path with GMapShared's session
     * string. Both request paths build their tasks here.
     */
    private GNetworkTask makeTask(Map header, String body, GNetworkTaskListener listener) {
        String url;
        if(this.type == GMapShared.PROVIDER_TYPE.PROVIDER_TYPE_B2B) {
            url = baseUrl + "tis/merged/ksid/links";
        } else {
            url = GMapShared.getSession() + "/tis/merged/ksid/links";
        }
        return new GNetworkTask(url, "POST", header, body, listener);
    }

    /**
     * Both branches send a JSON content type with a bearer token. B2B takes the API key from
     * GMapKeyManager, and other targets take GMapShared's token.
     */
    private Map makeHeader() {
        Map header = new HashMap<String, String>();
        if(this.type == GMapShared.PROVIDER_TYPE.PROVIDER_TYPE_B2B) {
            String key = GMapKeyManager.getInstance().getApiKey();
            header.put("Content-Type", "application/json");
            header.put("Authorization", "Bearer " + key);
        }else {
            header.put("Content-Type", "application/json");
            header.put("Authorization", "Bearer " + GMapShared.getToken());
        }

        return header;
    }

    /**
     * Stores the caller's list itself in the body and logs the JSON before it is sent.
     */
    private GTrafficRequstBody body(ArrayList links) {
        GTrafficRequstBody body = new GTrafficRequstBody();
        body.type = typeString;
        body.links = links;

        Log.d("GTrafficManager" , "requestTrafficInfo " + body.toString());

        return body;
    }

    /**
     * Outcome of one request: the parsed link maps, or the failure code from the network task.
     */
    public interface GTrafficInfoCallBack {
        void success(ArrayList<Map> result);
        void fail(int code);
    }

    /**
     * Caller-facing result keyed by link id. The asynchronous lookups invoke both methods through
     * a main-thread post.
     */
    public interface GTrafficStateCallBack {
        void success(Map result);
        void fail(int code);
    }

}
