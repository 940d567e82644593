// Stand-in for the old AMap search SDK (com.amap.api.services), which no registry serves: the
// details of one place; the local places have none beyond PoiItem, so no search gives one.
package com.amap.api.services.poisearch;

public class PoiItemDetail {
}
