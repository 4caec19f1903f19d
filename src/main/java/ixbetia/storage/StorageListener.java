/*
 * Callback that receives the identifiers a storage job produced, or its failure text.
 */
package ixbetia.storage;

import java.util.List;

public interface StorageListener<T extends Identifier> {

		public void storageCompleted (List<T> identifiers);
		public void storageFailed(String errorMsg);
		
}
