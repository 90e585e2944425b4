package welletor

class TunConfig
