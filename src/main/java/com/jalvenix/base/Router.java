package com.jalvenix.base;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * In-app URL routes such as "task/detail/:id". RouteRegistry registers each pattern with the screen
 * it opens; open(url) matches a URL against them, segment by segment (":name" takes any one segment
 * as the parameter name), and hands the match to RouteRegistry.dispatchRoute.
 */
public class Router
{
    private static Router instance;

    private Context context;

    private final List<Route> routes = new ArrayList<Route>();

    public static Router getInstance()
    {
        if(instance == null)
        {
            instance = new Router();
        }

        return instance;
    }

    public void init(Context context)
    {
        this.context = context;
    }

    public void register(String pattern, Class targetClass)
    {
        routes.add(new Route(pattern, targetClass));
    }

    /** "app://task/detail/12?x=1", "/task/detail/12" and "task/detail/12" all give task/detail with id 12. */
    public RouteMatch match(String url)
    {
        if(url == null)
            return null;

        String path = url;
        int scheme = path.indexOf("://");
        if(scheme >= 0)
            path = path.substring(scheme + 3);
        int query = path.indexOf('?');
        if(query >= 0)
            path = path.substring(0, query);
        String[] segments = trimSlashes(path).split("/");

        for (Route route: routes)
        {
            Map<String, String> params = route.match(segments);
            if(params != null)
                return new RouteMatch(route, params);
        }

        return null;
    }

    /**
     * Hands the first route that matches to RouteRegistry.dispatchRoute, which opens its screen
     * when an activity is on top; false when no route matches.
     */
    public boolean open(String url)
    {
        RouteMatch match = match(url);
        if(match == null)
            return false;

        RouteRegistry.getInstance().dispatchRoute(match);
        return true;
    }

    private static String trimSlashes(String path)
    {
        int start = 0;
        int end = path.length();
        while(start < end && path.charAt(start) == '/')
            start++;
        while(end > start && path.charAt(end - 1) == '/')
            end--;
        return path.substring(start, end);
    }

    public static class Route
    {
        private final String[] segments;

        private final Class targetClass;

        Route(String pattern, Class targetClass)
        {
            this.segments = trimSlashes(pattern).split("/");
            this.targetClass = targetClass;
        }

        public Class getTargetClass()
        {
            return targetClass;
        }

        Map<String, String> match(String[] path)
        {
            if(path.length != segments.length)
                return null;

            Map<String, String> params = new HashMap<String, String>();
            for (int i = 0; i < segments.length; i++)
            {
                if(segments[i].startsWith(":"))
                    params.put(segments[i].substring(1), path[i]);
                else if(!segments[i].equals(path[i]))
                    return null;
            }

            return params;
        }
    }

    public static class RouteMatch
    {
        public final Route route;

        public final Map<String, String> params;

        RouteMatch(Route route, Map<String, String> params)
        {
            this.route = route;
            this.params = params;
        }
    }
}
