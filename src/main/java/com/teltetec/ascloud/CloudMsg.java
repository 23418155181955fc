/*
 * Wraps a JSONObject so callers can build request bodies and read replies, with an optional url
 * that only the String constructor sets. The setters write straight into the object, printing and
 * swallowing JSON errors. The getters resolve keys case-insensitively through getKeyIgnoreCase and
 * turn JSON errors into CloudException with code -1. putBean and getBean copy a bean's declared
 * fields to and from the object by reflection, turning lists and maps into child messages.
 */
package com.teltetec.ascloud;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudMsg {
    private String url ;
    private JSONObject msg;

    /**
     * An exact match wins first; otherwise the first key, in iteration order, that is equal
     * ignoring case, so "userId" finds "UserID". If nothing matches, name comes back unchanged, so
     * the getter fails with a JSONException.
     */
    private String getKeyIgnoreCase(String name) {
        if(msg.has(name)) return name;
        Iterator<String> it = msg.keys();
        while(it.hasNext()){
            String key=it.next();
            if(key.compareToIgnoreCase(name)==0)
                return key;
        }
        return name;
    }

    /**
     * Wraps a received object; url stays null.
     */
    public CloudMsg(JSONObject o) {
        this.msg = o;
    }

    /**
     * putBean passes an empty URL for the child messages it builds.
     */
    public CloudMsg(String URL) {
        msg = new JSONObject();
        url = URL;
    }

    public String getUrl() {
        return url;
    }

    public String toString() {
        return msg.toString();
    }

    public void put(String name, String value) {
        try {
            msg.put(name, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void put(String name, double value) {
        try {
            msg.put(name, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void put(String name, long value) {
        try {
            msg.put(name, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    public void put(String name, boolean value) {
        try {
            msg.put(name, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    public void put(String name, CloudMsg object) {
        try {
            msg.put(name, object.msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each element's object goes into the array in list order; an empty list stores an empty
     * array.
     */
    public void put(String name, List<CloudMsg> list) {
        JSONArray ja = new JSONArray();
        for (CloudMsg m : list) ja.put(m.msg);
        try {
            msg.put(name, ja);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A missing key, or a value the library cannot convert, surfaces as CloudException(-1, ...).
     */
    public String getString(String name) throws CloudException {
        try {
            return msg.getString(getKeyIgnoreCase(name));
        } catch (JSONException e) {
            throw new CloudException(-1, e.getMessage());
        }

    }

    public double getDouble(String name) throws CloudException {
        try {
            return msg.getDouble(getKeyIgnoreCase(name));
        } catch (JSONException e) {
            throw new CloudException(-1, e.getMessage());
        }

    }

    public long getLong(String name) throws CloudException {
        try {
            return msg.getLong(getKeyIgnoreCase(name));
        } catch (JSONException e) {
            throw new CloudException(-1, e.getMessage());
        }
    }

    public CloudMsg getObject(String name) throws CloudException {
        try {
            JSONObject o = msg.getJSONObject(getKeyIgnoreCase(name));
            return new CloudMsg(o);
        } catch (JSONException e) {
            throw new CloudException(-1, e.getMessage());
        }
    }

    /**
     * Every element must be a JSON object; a single element of another kind fails the whole call.
     */
    public List<CloudMsg> getList(String name) throws CloudException {
        try {
            JSONArray list = msg.getJSONArray(getKeyIgnoreCase(name));
            List<CloudMsg> listMsg = new LinkedList<>();
            for (int i = 0; i < list.length(); i++) {
                listMsg.add(new CloudMsg(list.getJSONObject(i)));
            }
            return listMsg;
        } catch (JSONException e) {
            throw new CloudException(-1, e.getMessage());
        }
    }

    /**
     * Values are the raw org.json values under their stored key spelling; nested objects and
     * arrays are not wrapped in CloudMsg.
     */
    public Map<String, Object> getObjectData() {
        Map<String, Object> map = new HashMap<>();
        Iterator<String> keys = msg.keys();
        while (keys.hasNext()) {
            String name = keys.next();
            try {
                map.put(name, msg.get(name));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return map;
    }

    /**
     * Reads only the fields declared on the runtime class, not inherited ones, and skips null
     * fields and values of types not matched below. One exception stops the loop, and fields
     * already written stay in the message.
     */
    public void putBean(Object ob) {
        Class c = ob.getClass();
        Field[] fields = c.getDeclaredFields();
        try {
            for (Field f : fields) {
                f.setAccessible(true);
                String str = f.getName();
                Object obj = f.get(ob);
                if (obj != null) {
                    String objType = obj.getClass().getName().toLowerCase();
                    // Types are matched by comparing lower-cased class names.
                    if (objType.equals(String.class.getName().toLowerCase())) {
                        put(str, (String) obj);
                    } else if (objType.equals(Integer.class.getName().toLowerCase())) {
                        // An Integer unboxes and widens to the long overload, so it is stored as a
                        // long.
                        put(str, (Integer) obj);
                    } else if (objType.equals(Long.class.getName().toLowerCase())) {
                        put(str, (Long) obj);
                    } else if (objType.equals(Double.class.getName().toLowerCase())) {
                        put(str, (Double) obj);
                    } else if (objType.equals(Float.class.getName().toLowerCase())) {
                        // A Float widens to the double overload.
                        put(str, (Float) obj);
                    } else if (objType.equals(Boolean.class.getName().toLowerCase())) {
                        put(str, (Boolean) obj);
                    } else if (obj instanceof List) {
                        // Each element is converted from its own declared fields into a child
                        // message.
                        List list = (List) obj;
                        List<CloudMsg> listMsg = new LinkedList<>();
                        for (Object o : list) {
                            // This local shadows the field msg; it is a new child, not this
                            // message.
                            CloudMsg msg = new CloudMsg("");
                            msg.putBean(o);
                            listMsg.add(msg);
                        }
                        put(str, listMsg);
                    } else if (obj instanceof Map) {
                        // Each map value is converted by putBean into a child stored under
                        // key.toString().
                        Map map = (Map) obj;
                        CloudMsg objMsg = new CloudMsg("");
                        for (Object key : map.keySet()) {
                            Object o = map.get(key);
                            CloudMsg valueMsg = new CloudMsg("");
                            valueMsg.putBean(o);
                            objMsg.put(key.toString(), valueMsg);
                        }
                        put(str, objMsg);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only fields whose current value is non-null are filled. Primitive fields read back boxed, so
     * they are always attempted. Each field has its own try, so a value of the wrong type leaves
     * that field unchanged and the loop goes on.
     */
    public void getBean(Object ob) {
        Class c = ob.getClass();
        Field[] fields = c.getDeclaredFields();
        for (Field f : fields) {
            try {
                f.setAccessible(true);
                String str = f.getName();
                Object obj = f.get(ob);
                 if (obj != null) {
                    // opt gives null for a missing key, which leaves the field as it was.
                    Object val = msg.opt(getKeyIgnoreCase(str));
                    if (val != null) {
                        f.set(ob, val);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
