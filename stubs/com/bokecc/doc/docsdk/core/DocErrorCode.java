// Stand-in for DocErrorCode (document error kinds): the project only prints it; the stand-in document manager reports no errors.
package com.bokecc.doc.docsdk.core;

public enum DocErrorCode {
}
