// Stand-in for ReplayPageInfo (document page data): the project only receives it in a callback it leaves empty.
package com.bokecc.doc.docsdk.bean;

public class ReplayPageInfo {
}
