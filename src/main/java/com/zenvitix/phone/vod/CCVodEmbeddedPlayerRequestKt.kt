package com.zenvitix.phone.vod
