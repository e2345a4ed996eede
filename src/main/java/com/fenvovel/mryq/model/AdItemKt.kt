package com.fenvovel.mryq.model
