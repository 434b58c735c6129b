// Part of the server stand-in (StandInServer): places and cities. The places are kept in memory,
// one list per server (places(server).add(...)); 1.0/address/position answers those within NEAR
// metres of the point asked, nearest first, filtered by keyword and paged; getCityByPOI answers
// the city of the place nearest to the point.
package server;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class AddressEndpoints {
    static final double NEAR = 3000;
    private static final Map<StandInServer, List<Place>> PLACES = Collections.synchronizedMap(new WeakHashMap<>());

    /** A shop's place and the region it lies in. */
    public static class Place {
        public final String name, address, province, city, district, cityCode;
        public final double latitude, longitude;

        public Place(String name, String address, double latitude, double longitude,
                     String province, String city, String district, String cityCode) {
            this.name = name;
            this.address = address;
            this.latitude = latitude;
            this.longitude = longitude;
            this.province = province;
            this.city = city;
            this.district = district;
            this.cityCode = cityCode;
        }
    }

    private AddressEndpoints() {
    }

    public static List<Place> places(StandInServer server) {
        return PLACES.computeIfAbsent(server, s -> new CopyOnWriteArrayList<>());
    }

    static void register(StandInServer server) {
        List<Place> places = places(server);
        server.on("1.0/address/position", call -> {
            double lat = call.params.getDoubleValue("latitude"), lng = call.params.getDoubleValue("longitude");
            String keyword = call.params.getString("keyword");
            List<Place> found = new ArrayList<>();
            for (Place p : places) {
                boolean matches = keyword == null || keyword.isEmpty() || p.name.contains(keyword) || p.address.contains(keyword);
                if (matches && metres(lat, lng, p) <= NEAR) found.add(p);
            }
            found.sort(Comparator.comparingDouble(p -> metres(lat, lng, p)));
            int size = call.params.getIntValue("pageSize"), from = call.params.getIntValue("pageNo") * size;
            List<JSONObject> page = new ArrayList<>();
            for (Place p : found.subList(Math.min(from, found.size()), Math.min(from + size, found.size()))) {
                JSONObject o = new JSONObject();
                o.put("name", p.name);
                o.put("address", p.address);
                o.put("latitude", p.latitude);
                o.put("longitude", p.longitude);
                o.put("bdLatitude", p.latitude);
                o.put("bdLongitude", p.longitude);
                page.add(o);
            }
            return page;
        });
        server.on("1.0/search/shop/getCityByPOI", call -> {
            double lat = call.params.getDoubleValue("poiLatitude"), lng = call.params.getDoubleValue("poiLongitude");
            JSONObject city = new JSONObject();
            places.stream().min(Comparator.comparingDouble(p -> metres(lat, lng, p))).ifPresent(p -> {
                city.put("addressProvince", p.province);
                city.put("addressCity", p.city);
                city.put("addressDistrict", p.district);
                city.put("cityCode", p.cityCode);
            });
            return city;
        });
    }

    /** Distance over the earth's surface (haversine). */
    static double metres(double lat, double lng, Place p) {
        double dLat = Math.toRadians(p.latitude - lat), dLng = Math.toRadians(p.longitude - lng);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(p.latitude)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }
}
