package com.renlebex.hd100.ui

class ScannerActivity : BaseActivity()
