// Stands in for AMap's NearbySearchFunctionType (com.amap.api.services.nearby), which no registry serves.
package com.amap.api.services.nearby;

public enum NearbySearchFunctionType {
	DISTANCE_SEARCH
}
