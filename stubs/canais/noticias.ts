stream de exemplo
