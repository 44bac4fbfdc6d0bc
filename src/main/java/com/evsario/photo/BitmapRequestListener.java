package com.evsario.photo;

/**
 * The item a thumbnail or metadata request is made for: the cloud provider it belongs to and its
 * data source type (3 for an SMB share).
 */
public interface BitmapRequestListener {
	int getCloudProviderId();

	int getDataSourceType();
}
